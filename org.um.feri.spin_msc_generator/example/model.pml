/* Two processes and a channel: Sender's last message is never received. */
chan ch = [2] of { int };

active proctype Sender() {
    ch!5; ch!5; ch!7
}

active proctype Receiver() {
    int x;
    ch?x; ch?x
}

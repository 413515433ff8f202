#!/bin/sh
# A Spin command that reports version 5, for the parser test of Spin 5 output.
echo "Spin Version 5.2.5 -- 17 April 2010"

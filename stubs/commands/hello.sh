#!/bin/sh
# Uploaded to the agent's ndHome/scripts and run there by: upload stubs/commands/hello.sh / run_sync hello.sh
echo "hello from $(hostname) pid $$ args: $*"

#!/bin/bash
# Prints the value of the first "<key>": value pair in a JSON file (e.g. a saved metadata document).
# Called by NDTagsProcessor for aws/gcp/azure/kubernetes tags whose file is JSON:
# jsonfilemetadataresolve.sh <file> <key> [<CAV_APP_AGENT_ENV_NAME> for aws]
[ -z "$2" ] && exit 0
tr -d '\r\n' < "$1" | grep -o "\"$2\"[[:space:]]*:[[:space:]]*\(\"[^\"]*\"\|[^,}]*\)" | head -n 1 \
  | sed -e 's/^"[^"]*"[[:space:]]*:[[:space:]]*//' -e 's/^"\(.*\)"$/\1/' -e 's/[[:space:]]*$//'

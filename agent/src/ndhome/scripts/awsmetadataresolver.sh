#!/bin/bash
# Prints one item of the EC2 instance metadata, e.g. instance-id or placement/availability-zone.
# Called by NDTagsProcessor for aws tags with no file: awsmetadataresolver.sh <item> <CAV_APP_AGENT_ENV_NAME>
# (the second argument is "null" when that variable is unset; the metadata service answers alike everywhere).
# Metadata endpoint: CAV_APP_AGENT_AWS_METADATA_URL, default http://169.254.169.254 (IMDSv2: token first).
[ -z "$1" ] && exit 0
URL=${CAV_APP_AGENT_AWS_METADATA_URL:-http://169.254.169.254}
TOKEN=$(curl -s -f -m 5 -X PUT -H "X-aws-ec2-metadata-token-ttl-seconds: 300" "$URL/latest/api/token")
curl -s -f -m 5 -H "X-aws-ec2-metadata-token: $TOKEN" "$URL/latest/meta-data/$1"

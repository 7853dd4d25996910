#!/bin/bash
# Prints one item of the Azure instance metadata, e.g. compute/vmId, compute/location or compute/name.
# Called by NDTagsProcessor for azure tags with no file: azuremetadataresolve.sh <item>
# Metadata endpoint: CAV_APP_AGENT_AZURE_METADATA_URL, default http://169.254.169.254
[ -z "$1" ] && exit 0
URL=${CAV_APP_AGENT_AZURE_METADATA_URL:-http://169.254.169.254}
curl -s -f -m 5 -H "Metadata: true" "$URL/metadata/instance/$1?api-version=2021-02-01&format=text"

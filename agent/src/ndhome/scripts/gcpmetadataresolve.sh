#!/bin/bash
# Prints one item of the Compute Engine metadata, e.g. instance/id, instance/zone or project/project-id.
# Called by NDTagsProcessor for gcp tags with no file: gcpmetadataresolve.sh <item>
# Metadata endpoint: CAV_APP_AGENT_GCP_METADATA_URL, default http://metadata.google.internal
[ -z "$1" ] && exit 0
URL=${CAV_APP_AGENT_GCP_METADATA_URL:-http://metadata.google.internal}
curl -s -f -m 5 -H "Metadata-Flavor: Google" "$URL/computeMetadata/v1/$1"

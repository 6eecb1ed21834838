#!/usr/bin/env bash
# Starts the app here: the stand-in provider server from stubs/, then MainActivity under
# Robolectric (the app's host on this machine) with ChatClient pointed at it, printing what the
# first screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
java stubs/ProviderStub.java 0 > "$log" &
stub=$!
trap 'kill $stub' EXIT
until grep -q listening "$log"; do sleep 0.2; done
port=$(awk '/listening/ {print $3}' "$log")
mvn -B -q test -Dtest=AppStartTest#startShowsConversationList -Dyappy.apiBase="http://127.0.0.1:$port"

#!/usr/bin/env bash
# Installs the host tools the build calls: Debian's aapt, the framework resources it links
# against, and unzip for the support library AARs.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
        || ! command -v unzip >/dev/null; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res unzip
fi

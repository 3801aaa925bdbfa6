#!/bin/sh
# Stand-in for the user's web browser: test.sh makes it the desktop's handler of http
# addresses. It fetches nothing; it notes each address it is asked to open in $BSF_BROWSER_LOG.
echo "$1" >> "${BSF_BROWSER_LOG:-/tmp/bsf-browser.log}"

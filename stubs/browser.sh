#!/bin/sh
# Stand-in for the user's web browser: stubs/desktop.sh makes it the handler of http addresses
# on the Xvfb display of test.sh and start.sh. It fetches nothing; it notes each address it is
# asked to open in $BSF_BROWSER_LOG.
echo "$1" >> "${BSF_BROWSER_LOG:-/tmp/bsf-browser.log}"

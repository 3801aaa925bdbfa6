# The desktop that opens a board's page, for an Xvfb display of test.sh or start.sh (sourced):
# a session bus and XDG folders in the run folder $1, with stubs/browser.sh as http handler.
# The caller ends the bus: kill "$(cat "$1/dbus.pid")".
mkdir -p "$1/xdg/applications"
printf '[Desktop Entry]\nType=Application\nName=bsf-browser\nExec=%s %%u\nMimeType=x-scheme-handler/http;\n' \
    "$PWD/stubs/browser.sh" > "$1/xdg/applications/bsf-browser.desktop"
printf '[Default Applications]\nx-scheme-handler/http=bsf-browser.desktop\n' > "$1/xdg/mimeapps.list"
dbus-daemon --session --address="unix:path=$1/bus" --fork --print-pid > "$1/dbus.pid"
export DBUS_SESSION_BUS_ADDRESS="unix:path=$1/bus" XDG_DATA_HOME="$1/xdg" XDG_CONFIG_HOME="$1/xdg"

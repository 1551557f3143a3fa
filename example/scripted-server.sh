#!/usr/bin/env bash
# A scripted language server for the example's jobs that need the server to ask something of the IDE. It answers
# initialize and shutdown; after initialized it sends the messages of the given files (one JSON-RPC message a line,
# ROOT_URI standing for the project's folder, a line holding a number pauses that many seconds). Whatever the IDE
# answers or sends back, except document sync, it returns as a window/logMessage "received ...", and "script done"
# once all its requests are answered.
export LC_ALL=C
send() { printf 'Content-Length: %d\r\n\r\n%s' "${#1}" "$1"; }
log() { local m=${1//\\/\\\\}; send '{"jsonrpc":"2.0","method":"window/logMessage","params":{"type":3,"message":"'"${m//\"/\\\"}"'"}}'; }
pending=0 next=0 lines=()
# Sends the messages up to the next empty line, or past it once all requests before it are answered.
flush() {
  while [ "$next" -lt "${#lines[@]}" ]; do
    local message=${lines[next]}
    if [ -z "$message" ]; then [ "$pending" -gt 0 ] && return; next=$((next + 1)); continue; fi
    next=$((next + 1))
    [[ $message =~ ^[0-9]+$ ]] && { sleep "$message"; continue; }
    [[ $message == *'"id":'* ]] && pending=$((pending + 1))
    send "${message//ROOT_URI/$root}"
  done
  [ "$pending" -eq 0 ] && log "script done"
}
while true; do
  length=0
  while IFS= read -r line; do
    line=${line%$'\r'}
    [ -z "$line" ] && break
    case $line in Content-Length:*) length=${line#*: } ;; esac
  done
  [ "$length" -gt 0 ] && IFS= read -r -N "$length" body || exit 0
  [[ $body =~ \"id\":(\"[^\"]*\"|[0-9]+) ]] && id=${BASH_REMATCH[1]} || id=null
  case $body in
    *'"method":"initialize"'*)
      [[ $body =~ \"rootUri\":\"([^\"]*)\" ]] && root=${BASH_REMATCH[1]}
      send '{"jsonrpc":"2.0","id":'"$id"',"result":{"capabilities":{},"serverInfo":{"name":"scripted"}}}' ;;
    *'"method":"initialized"'*) mapfile -t lines < <(cat "$@"); flush ;;
    *'"method":"shutdown"'*) send '{"jsonrpc":"2.0","id":'"$id"',"result":null}' ;;
    *'"method":"exit"'*) exit 0 ;;
    *'"method":"textDocument/'*) ;;
    *'"method":'*) log "received $body" ;;
    *) log "received $body"; pending=$((pending - 1)); [ "$pending" -eq 0 ] && flush ;;
  esac
done

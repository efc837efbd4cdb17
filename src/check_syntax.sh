#!/bin/bash
# Checks the syntax of a UPPAAL model with verifyta.
# Usage: src/check_syntax.sh FILE
# Exit 0: verifyta accepts the model; 2: verifyta is not on PATH; other: verifyta's error code (its 2 is mapped to 1).
command -v verifyta >/dev/null 2>&1 || { echo "verifyta not found on PATH" >&2; exit 2; }
verifyta "$1"
rc=$?
[ "$rc" -eq 2 ] && rc=1
exit "$rc"

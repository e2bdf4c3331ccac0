#!/usr/bin/env bash
# Stand-in for WildFly's CLI, which can't be had here: prints the command it was given and, for
# 'deploy <ear> --force', exits 0 when the named ear is an existing file, else says why and exits 1.
cmd=""
while [ $# -gt 0 ]; do
    case $1 in
        -c) cmd=$2; shift 2 ;;
        *) shift ;;
    esac
done
echo "$cmd"
case $cmd in
    "deploy "*" --force")
        ear=${cmd#deploy }
        ear=${ear% --force}
        ear=${ear//\\\"/}
        ear=${ear//\"/}
        if [ -f "$ear" ]; then
            echo "Deployed $ear"
            exit 0
        fi
        echo "No such file: $ear" >&2
        exit 1 ;;
    *)
        echo "Unsupported command: $cmd" >&2
        exit 1 ;;
esac

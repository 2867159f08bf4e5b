#!/bin/sh
# Part of the dictionary service stand-in (stubs/dictionary_service.py): makes a self-signed
# certificate for the hosts that the app names, a trust store holding it and a hosts file that
# maps those hosts to this machine, in the folder given as $1.
set -e
mkdir -p "$1" && cd "$1"
[ -f trust.p12 ] && exit 0
hosts="api.wordbook.example service.dictionary.example autocomplete-0.wordlookup.example autocomplete-1.wordlookup.example"
echo "127.0.0.1 $hosts localhost" > hosts
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=api.wordbook.example \
  -addext "subjectAltName=$(echo $hosts | sed 's/\([^ ]*\)/DNS:\1/g; s/ /,/g')" \
  -keyout key.pem -out cert.pem 2>/dev/null
keytool -importcert -noprompt -alias stub -file cert.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit

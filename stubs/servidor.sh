#!/usr/bin/env bash
# Stand-in del servidor de actualizaciones (archivos HTTP planos): arma el .zip de cada paquete de
# stubs/servidor/ en una copia temporal y la sirve en 127.0.0.1:PUERTO con el servidor de archivos de Python.
# Uso: stubs/servidor.sh PUERTO
set -e
copia=$(mktemp -d)
cp -r "$(dirname "$0")/servidor/." "$copia"
for d in "$copia"/*/Java*/*/; do (cd "$d.." && python3 -m zipfile -c "$(basename "$d").zip" "$(basename "$d")"); done
for d in "$copia"/*/Html*/html/; do (cd "$d.." && python3 -m zipfile -c "$(cat version.txt).zip" html); done
exec python3 -m http.server --bind 127.0.0.1 --directory "$copia" "$1"

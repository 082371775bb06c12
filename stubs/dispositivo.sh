#!/usr/bin/env bash
# Stand-in del mini PC: crea las carpetas del dispositivo y su variables/version.txt con un firmware anterior.
# Uso (como root): stubs/dispositivo.sh            -> RegislogWeb (indice 0, firmware F6)
#                  stubs/dispositivo.sh goldcheck  -> GoldCheck (indice 1, firmware F9, sin version.txt de RegislogWeb)
set -e
if [ "$1" = goldcheck ]
then
    web=/var/www/html/GoldCheck; app=/home/pi/NetBeansProjects/JavaGoldCheck; firmware=F90101
    rm -f /var/www/html/RegislogWeb/variables/version.txt
else
    web=/var/www/html/RegislogWeb; app=/home/root/NetBeansProjects/RV60_OrangePi; firmware=F60101
fi
mkdir -p $web/Logs $web/variables $web/descargas $app/dist/lib $app/audio
echo "$(date +%F);$firmware,OK" > $web/variables/version.txt

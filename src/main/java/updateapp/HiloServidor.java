/*
 * Runs as a background thread that, every few minutes, keeps a device's Java firmware and its web
 * pages in step with the versions published on an update server. Each cycle in run writes this
 * program's own version, reads the installed firmware version, fetches the server's firmware
 * version line and, if it ranks higher, downloads, unzips and installs the new jar; it then does
 * the same for the web pages. The steps share state through fields: the version strings, the
 * chosen URL, and indiceRutasArchivos, which selects one of two parallel directory layouts and
 * flips when expected files are missing. factortiempo shortens the sleep after failures, and every
 * step reports through crearLog to a daily log file.
 */
package updateapp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All fields are instance state kept across cycles, so a value set in one cycle stays until a
 * later step overwrites it.
 */
public class HiloServidor extends Thread
{

    /**
     * Reassigned on every crearLog call, so they only ever hold the writer of the most recent log
     * entry.
     */
    BufferedWriter bw;
    FileWriter archivo;
    Date horaSistema = null;
    /**
     * These four arrays are read in parallel through indiceRutasArchivos: element 0 is one
     * installation layout and element 1 the other. A third layout would need an entry in each
     * array and changes to every toggle, since the toggles only alternate between 0 and 1.
     */
    String ruta_absoluta[] = {"/var/www/html/RegislogWeb/Logs/", "/var/www/html/GoldCheck/Logs/"};
    String ruta_absoluta_descargas[] = {"/var/www/html/RegislogWeb/descargas/", "/var/www/html/GoldCheck/descargas/"};
    String ruta_absoluta_firmware[] = {"/var/www/html/RegislogWeb/variables/", "/var/www/html/GoldCheck/variables/"};
    String ruta_absoluta_appJava[] = {"/home/root/NetBeansProjects/", "/home/pi/NetBeansProjects/"};
    int indiceRutasArchivos = 0;
    /**
     * Overwritten first with the version-file URL in DownloadFirmware, then with the zip URL in
     * DownloadJava.
     */
    String url_firmware = null;
    /**
     * Set by archivoVersion; while it is still null, both DownloadFirmware and DownloadVersionHtml
     * return at once.
     */
    String v_firmware = null;
    String v_html = null;
    /**
     * Newest versions reported by the server; they also serve as the names of the downloaded zip
     * files and of the folders those zips extract to.
     */
    String n_firmware = null;
    String n_html = null;
    /**
     * Divides TIEMPO_PROCESO to get the sleep between cycles: 1 gives 300,000 ms, 2 gives 150,000
     * ms and 20 gives 15,000 ms.
     */
    int factortiempo = 1;
    /**
     * Written to UpdateApp.txt on every cycle and included in the startup log entry.
     */
    String version = "UA0003";
    String servidor = System.getProperty("servidor", "203.0.113.10:80");//host:puerto del servidor de actualizaciones

    static final int TIEMPO_PROCESO = 300_000; // cada 5 minutos
    /**
     * Longer than the five-minute sleep, so a cycle that completes normally renews the deadline
     * before it expires.
     */
    static final int TIEMPO_WATCHDOG = 480_000; // 8 minutos

    @Override
    public void run()
    {
        crearLog("Aplicación UpdateApp " + version + " iniciada....");
        //INICIA EL WATCHDOG
        WatchDog watchDog = new WatchDog(System.currentTimeMillis() + TIEMPO_WATCHDOG);
        // The watchdog gets an absolute deadline in epoch milliseconds and is pushed forward
        // through setTempo after each completed cycle.
        watchDog.start();

        // Never exits; the only way out of a cycle early is an InterruptedException thrown by the
        // sleep.
        while (true)
        {
            try
            {
                //ESCRIBIENDO EL ARCHIVO VERSION APP
                //EL FIRMWARE QUE DESCARGA DESDE EL SERVIDOR DEPENDE DE LA VERSION DEL FIRMWARE DE CADA MINI PC
                System.out.println("Hora: " + new Date());
                // Order matters: archivoVersion must run before DownloadFirmware because the
                // latter reads v_firmware, and archivoVersionHtml must set v_html before
                // DownloadVersionHtml compares against it.
                archivoVersionApp();
                archivoVersion();//se lee el archivo version.txt y se carga la version actual del firmware
                DownloadFirmware();//se descarga el firmware y si es compatible y si es mas reciente se descarga el archivo
                archivoVersionHtml();//se lee el archivo versionHtml.txt y se carga la version actual del html
                DownloadVersionHtml();//se descarga el version.txt del html y se verifican las verisones
                // Renewed only after all five steps have returned, so a cycle that stays stuck in
                // any step leaves the deadline unrenewed.
                watchDog.setTempo(System.currentTimeMillis() + TIEMPO_WATCHDOG);
                // With factortiempo at 2 this is 300,000 / 2 = 150,000 ms.
                Thread.sleep(TIEMPO_PROCESO / factortiempo);
            } catch (InterruptedException ex)
            {
                Logger.getLogger(HiloServidor.class.getName()).log(Level.SEVERE, null, ex);
                // An interrupt during the sleep switches to the other directory layout for the
                // next cycle.
                if (indiceRutasArchivos == 0)
                {
                    indiceRutasArchivos = 1;
                }
                else
                {
                    indiceRutasArchivos = 0;
                }
            }
        }
    }

    private void archivoVersionApp()
    {
        try
        {
            // Overwrites UpdateApp.txt in the variables directory of the current layout, so the
            // file always holds exactly one version line.
            PrintWriter writer = new PrintWriter(ruta_absoluta_firmware[indiceRutasArchivos] + "UpdateApp.txt", "UTF-8");
            writer.println(version);
            writer.close();
        } catch (FileNotFoundException | UnsupportedEncodingException e)
        {
            System.err.println(e.getClass().getName() + ": " + e.getMessage());
            crearLog("archivoVersion:" + e.getMessage());
        }
    }

    private void DownloadFirmware()
    {
        InputStream inputStream = null;
        byte[] buffer = new byte[1024];
        // Nothing can be chosen until archivoVersion has read an installed version at least once.
        if (v_firmware == null)
        {
            return;
        }
        //establecer el firmware al cual se actualizara
        if (v_firmware.contains("F6"))
        {
            url_firmware = "http://" + servidor + "/RegisbusV6/JavaV6-1/firmware.txt";
        }
        else if (v_firmware.contains("F2"))
        {
            url_firmware = "http://" + servidor + "/RegisbusV6/JavaRCRB/firmware.txt";
        }
        else if (v_firmware.contains("F9"))
        {
            url_firmware = "http://" + servidor + "/GoldCheck/Java/firmware.txt";
        }
        else
        {
            System.out.println("DownloadFirmware: No se pudo establecer el firmware para descargarlo desde el servidor");
            crearLog("DownloadFirmware: No se pudo establecer el firmware para descargarlo desde el servidor");
            return;
        }
        ArrayList<String> lineas = new ArrayList<>();
        try
        {
            URL url = new URL(url_firmware);
            URLConnection uRLConnection = url.openConnection();
            // Only the connect timeout is set here; no read timeout is configured.
            uRLConnection.setConnectTimeout(5000);//configurar tiempo maximo
            inputStream = uRLConnection.getInputStream();
            int count;
            // Each chunk is filtered on its own and keeps only letters, digits, colon, comma,
            // hyphen, CR and LF, so a chunk "F6-1.2 " becomes "F6-12".
            while ((count = inputStream.read(buffer)) > 0)
            {
                lineas.add(new String(buffer, 0, count, StandardCharsets.UTF_8).replaceAll("[^a-zA-Z0-9:,\\-\n\r]", ""));
            }
            inputStream.close();
            // A successful fetch restores the normal five-minute cycle; the IOException branch
            // below sets 2, so the next sleep is 150,000 ms.
            factortiempo = 1;
        } catch (MalformedURLException ex)
        {
            crearLog("Download:" + ex.toString());
            return;
        } catch (IOException ex)
        {
            crearLog("Download:" + ex.toString());
            factortiempo = 2;
            return;
        }
        
        if (lineas.size() > 0)
        {
            //new firmware a descargar
            n_firmware = String.join("", lineas).split("[\r\n]")[0];
            System.out.println(n_firmware);
            //version actual del firmware
            if (v_firmware != null)
            {
                // Compatibility test: the first two characters of the server version must appear
                // somewhere in the installed version, e.g. "F6" from "F6-12" inside "F6-10".
                if (v_firmware.contains(n_firmware.substring(0, 2)))
                {
                    System.out.println("Firmware compatible");
                    // compareTo uses string order, not numeric order: "F6-10" sorts below "F6-12",
                    // so that pair triggers an update, while an equal or higher installed version
                    // does nothing.
                    if (v_firmware.compareTo(n_firmware) >= 0)
                    {
                        System.out.println("Firmware del Mini PC tiene una versión superior o igual al que quiere actualizarse online");
                        crearLog("DownloadFirmware: Firmware actualizado a la ultima version. " + v_firmware);
                    }
                    else
                    {
                        System.out.println("DownloadFirmware: Firmware se puede acutalizar");
                        // ProcesarFirmware runs only after the whole zip has been written to disk.
                        if (DownloadJava())//se inicia la descarga del firmware, retorna true si la descarga fue exitosa
                        {
                            ProcesarFirmware();
                        }
                        else
                        {
                            System.out.println("Hubo un error en la descarga del archivo");
                        }
                    }
                }
                else
                {
                    System.out.println("Firmware no compatible para actualizar online");
                    crearLog("DownloadFirmware: Firmware no compatible para actualizar online");
                }
            }
            else
            {
                System.out.println("Firmware del mini PC no se pudo establecer");
                crearLog("DownloadFirmware: Firmware del mini PC no se pudo establecer");
            }
        }
    }

    /**
     * Builds the zip URL from the same marker test and n_firmware, then streams the response into
     * <downloads>/<n_firmware>.zip. Returns true once the stream ends; any IO failure is logged
     * and gives false, so the caller skips installation.
     */
    private boolean DownloadJava()
    {
        try
        {
            //se encarga de descargar el nuevo firmware desde el servidor e  el mini pc

            if (v_firmware.contains("F6"))
            {
                url_firmware = "http://" + servidor + "/RegisbusV6/JavaV6-1/" + n_firmware + ".zip";
            }
            else if (v_firmware.contains("F2"))
            {
                url_firmware = "http://" + servidor + "/RegisbusV6/JavaRCRB/" + n_firmware + ".zip";
            }
            else if (v_firmware.contains("F9"))
            {
                url_firmware = "http://" + servidor + "/GoldCheck/Java/" + n_firmware + ".zip";
            }
            else
            {
                System.out.println("DownloadFirmware: No se pudo establecer el firmware para descargarlo desde el servidor");
                crearLog("DownloadFirmware: No se pudo establecer el firmware para descargarlo desde el servidor");
                return false;
            }
            URL url = new URL(url_firmware);
            URLConnection uRLConnection = url.openConnection();
            uRLConnection.setConnectTimeout(5000);//configurar tiempo maximo
            //guarda el archivo en memoria flash o SD (varible)
            File file = new File(ruta_absoluta_descargas[indiceRutasArchivos]);
            // Creates the downloads directory, including any missing parents, before the
            // FileOutputStream opens a file inside it.
            if (!file.exists())
            {
                file.mkdirs();
            }
            //espera la respuesta del servidor
            InputStream in = uRLConnection.getInputStream();
            FileOutputStream out = new FileOutputStream(ruta_absoluta_descargas[indiceRutasArchivos] + n_firmware + ".zip");
            final byte[] b = new byte[1024];
            int count;
            // read returns -1 only at end of stream; a 0-byte read writes nothing and the loop
            // keeps going.
            while ((count = in.read(b)) >= 0)
            {
                out.write(b, 0, count);
            }
            out.flush();
            out.close();
            in.close();
            return true;
        } catch (MalformedURLException ex)
        {
            crearLog("DownloadJava:" + ex.toString());
        } catch (IOException ex)
        {
            crearLog("DownloadJava:" + ex.toString());
        }
        return false;
    }

    //--------------------------------------------------metodo para crear log y almacenarlo en memoria
    public void crearLog(String operacion)
    {
        try
        {
            horaSistema = new Date(System.currentTimeMillis());
            // The yyyy-MM-dd pattern puts the date into the file name, so a new log file starts
            // each calendar day.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            String anexo = dt.format(horaSistema);
            archivo = new FileWriter(new File(ruta_absoluta[indiceRutasArchivos] + "logUA-" + anexo + ".txt"), true);
            bw = new BufferedWriter(archivo);
            Calendar fechaActual = Calendar.getInstance();
            fechaActual.setTime(horaSistema);
            // Calendar.MONTH is zero-based, hence the +1. The fields are not zero-padded, so a
            // time of 9:05:03 is written as 9:5:3.
            bw.write(String.valueOf(fechaActual.get(Calendar.DAY_OF_MONTH)) + "/"
                    + String.valueOf(fechaActual.get(Calendar.MONTH) + 1) + "/"
                    + String.valueOf(fechaActual.get(Calendar.YEAR)) + ";"
                    + String.valueOf(fechaActual.get(Calendar.HOUR_OF_DAY)) + ":"
                    + String.valueOf(fechaActual.get(Calendar.MINUTE)) + ":"
                    + String.valueOf(fechaActual.get(Calendar.SECOND)) + ";"
                    + operacion + "\r\n");
            bw.flush();
            System.err.println("Log creado con exito");
        } catch (IOException ex)
        {
            // A failed log write is reported to java.util.logging under UpdateApp's logger name
            // and is not rethrown, so callers carry on.
            Logger.getLogger(UpdateApp.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            // Closing in finally releases the file handle after every call, whether or not the
            // write succeeded.
            if (bw != null)
            {
                try
                {
                    bw.close();
                } catch (IOException ex)
                {
                }
            }
        }
    }

    /**
     * Loads the installed firmware version from version.txt into v_firmware, which both download
     * steps rely on.
     */
    private void archivoVersion()
    {
        FileReader lector = null;
        try
        {
            String salida = "", texto;
            String[] partes;
            lector = new FileReader(ruta_absoluta_firmware[indiceRutasArchivos] + "version.txt");
            BufferedReader contenido = new BufferedReader(lector);
            // Only the last line is kept; earlier lines are just printed.
            while ((texto = contenido.readLine()) != null)
            {
                System.out.println("archivo versión: " + texto);
                salida = texto;
            }
            // The version is the first comma field of the last semicolon field of the last line:
            // "a;b;F2.1.3,x" gives "F2.1.3".
            partes = salida.split(";");
            partes = partes[partes.length - 1].split(",");
            v_firmware = partes[0];

            //en F2 se elimina el primer punto y los demas se sustituyen por 0
            if (v_firmware.contains("F2"))
            {
                StringBuilder sb = new StringBuilder(v_firmware);
                int index = v_firmware.indexOf(".");
                sb.deleteCharAt(index);
                v_firmware = sb.toString();
                v_firmware = v_firmware.replace(".", "0");
            }
            System.out.println("firmware:" + v_firmware);
            factortiempo = 1;
        } catch (FileNotFoundException ex)
        {
            // A missing file flips to the other layout and sets the factor to 20, so the next
            // cycle retries after only 15,000 ms. v_firmware keeps whatever value it had before.
            if (indiceRutasArchivos == 0)
            {
                indiceRutasArchivos = 1;
            }
            else
            {
                indiceRutasArchivos = 0;
            }
            factortiempo = 20;
            crearLog("archivoVersion:" + ex.getMessage());
        } catch (IOException ex)
        {
            crearLog("archivoVersion:" + ex.getMessage());
        } finally
        {
            try
            {
                if (lector != null)
                {
                    lector.close();
                }
            } catch (IOException ex)
            {
                crearLog("archivoVersion:" + ex.getMessage());
            }
        }
    }

    /**
     * Installs a downloaded firmware zip: it unzips the archive, renames the shipped jar, stops
     * the running firmware, moves in the new jar and its lib and audio files, and starts the new
     * jar. Each external command is waited on before the next step begins.
     */
    private void ProcesarFirmware()
    {
        String ruta;
        try
        {

            //se encarga de descomprimir el archivo y mueve las dependecias del jar (.jar, librerías y carpeta audio)
            if (v_firmware.contains("F6"))
            {
                ruta = ruta_absoluta_descargas[indiceRutasArchivos] + n_firmware + "/RV60";
            }
            else if (v_firmware.contains("F2"))
            {
                ruta = ruta_absoluta_descargas[indiceRutasArchivos] + n_firmware + "/OrangeWifi";
            }
            else if (v_firmware.contains("F9"))
            {
                ruta = ruta_absoluta_descargas[indiceRutasArchivos] + n_firmware + "/JavaGoldCheck";
            }
            else
            {
                System.out.println("ProcesarFirmware: No se pudo establecer el firmware para descargarlo desde el servidor");
                crearLog("ProcesarFirmware: No se pudo establecer el firmware para descargarlo desde el servidor");
                return;
            }

            // unzip -o overwrites existing files without prompting and extracts into the downloads
            // directory, so the zip is expected to contain a top-level folder named after
            // n_firmware.
            Process p = new ProcessBuilder("sudo", "unzip", "-o", ruta_absoluta_descargas[indiceRutasArchivos] + n_firmware + ".zip", "-d", ruta_absoluta_descargas[indiceRutasArchivos]).inheritIO().start();

            // Spins until unzip exits, so the rename below sees the extracted files.
            while (p.isAlive())
            {
                //espera por unzip
            }
            System.out.println("El archivo del firmware se ha descomprimido");
            //----se cargan los archivos descomprimidos en el directorio de la app se remombra el archivo
            File oldfile = new File(ruta + ".txt");
            File newfile = new File(ruta + ".jar");

            if (oldfile.renameTo(newfile))
            {
                System.out.println("Archivo JAVA remombrado exitosamente");
            }
            else
            {
                crearLog("ProcesarFirmware: Hubo un error al remombrar el archivo");
                return;
            }

            String jar, proyecto;

            if (v_firmware.contains("F6"))
            {
                jar = "RV60.jar";
                proyecto = "RV60_OrangePi";
            }
            else if (v_firmware.contains("F2"))
            {
                jar = "OrangeWifi.jar";
                proyecto = "OrangeWifi";
            }
            else if (v_firmware.contains("F9"))
            {
                jar = "JavaGoldCheck.jar";
                proyecto = "JavaGoldCheck";
            }
            else
            {
                System.out.println("ProcesarFirmware: No se pudo establecer el firmware para descargarlo desde el servidor");
                crearLog("ProcesarFirmware: No se pudo establecer el firmware para descargarlo desde el servidor");
                return;
            }

            System.out.println("Dando permisos al firmware");
            // Runtime.exec splits this single string on whitespace into the command and its
            // arguments.
            p = Runtime.getRuntime().exec("sudo chmod 755 " + ruta_absoluta_descargas[indiceRutasArchivos] + n_firmware + "/" + jar);
            while (p.isAlive())
            {
                //espera por chmod
            }
            System.out.println("Deteniendo la vieja versión del firmware");
            // pkill -9 -f matches any process whose full command line contains the jar name; it
            // runs before the move, so the jar is replaced while no old instance is running.
            p = Runtime.getRuntime().exec("sudo pkill -9 -f " + jar);
            while (p.isAlive())
            {
                //espera por pkill
            }
            System.out.println("Moviendo el nuevo firmware a la carpeta destino");
            // Moves the new jar into <project>/dist/ under the app directory of the current
            // layout, replacing the jar the old process ran from.
            p = Runtime.getRuntime().exec("sudo mv " + ruta_absoluta_descargas[indiceRutasArchivos] + n_firmware + "/" + jar + " " + ruta_absoluta_appJava[indiceRutasArchivos] + proyecto + "/dist/" + jar);
            while (p.isAlive())
            {
                //espera por mv
            }

            //---- Copia de audios y librerías
            String folder = ruta_absoluta_descargas[indiceRutasArchivos] + n_firmware + "/lib/";
            File tmpDir = new File(folder);
            if (tmpDir.exists())
            { // Existe el directorio
                System.out.println("El directorio de librerias existe");
                File[] file = tmpDir.listFiles();//obtiene la lista de archivos
                System.out.println("Numero de archivos :" + file.length);
                for (int i = 0; i < file.length; i++)
                { // Mueve los archivos a la nueva ubicación
                    File tmpDist = new File(ruta_absoluta_appJava[indiceRutasArchivos] + proyecto + "/dist/lib/" + file[i].getName());
                    Files.move(file[i].toPath(), tmpDist.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    crearLog("ProcesarFirmware: Se copia libreria  " + file[i].getName());
                }
            }

            // The audio folder is handled the same way, going to <project>/audio/.
            folder = ruta_absoluta_descargas[indiceRutasArchivos] + n_firmware + "/audio/";
            tmpDir = new File(folder);
            if (tmpDir.exists())
            { // Existe el directorio
                System.out.println("El directorio de audio existe");
                File[] file = tmpDir.listFiles();//obtiene la lista de archivos
                System.out.println("Numero de archivos :" + file.length);
                for (int i = 0; i < file.length; i++)
                { // Mueve los archivos a la nueva ubicación
                    File tmpDist = new File(ruta_absoluta_appJava[indiceRutasArchivos] + proyecto + "/audio/" + file[i].getName());
                    Files.move(file[i].toPath(), tmpDist.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    crearLog("ProcesarFirmware: Se copia audio  " + file[i].getName());
                    System.out.println("ProcesarFirmware: Se copia audio  " + file[i].getName());
                }
            }

            System.out.println("Ejecutando el nuevo firmware");
            // Started last, after its libraries and audio are in place. Its output goes to
            // /dev/null and it is not waited on, so the method returns while the new firmware
            // keeps running.
            p = new ProcessBuilder("sudo", "java", "-jar", ruta_absoluta_appJava[indiceRutasArchivos] + proyecto + "/dist/" + jar).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
            System.out.println("Proceso terminado");
            // v_firmware is not changed here; the next cycle's archivoVersion reads the installed
            // version again from version.txt.
            crearLog("ProcesarFirmware: El firmware JAVA fue actualizado de " + v_firmware + " a " + n_firmware);
        } catch (IOException ex)
        {
            crearLog("ProcesarFirmware:" + ex.toString());
            System.out.println("ProcesarFirmware:" + ex.toString());
        }
    }

    /**
     * Loads the installed web-page version into v_html from versionHtml.txt, or uses a default
     * when that file does not exist.
     */
    private void archivoVersionHtml()
    {
        FileReader lector = null;
        String[] partes;

        try
        {
            String salida = "", texto;
            String ruta = ruta_absoluta_firmware[indiceRutasArchivos] + "versionHtml.txt";
            File file = new File(ruta);
            // When the file is missing, the default "V101" still allows a comparison, and the
            // layout is not flipped in this case.
            if (!file.exists())
            {
                System.out.println("El archivo versionHtml no existe");
                crearLog("archivoVersionHtml: El archivo versionHtml no existe");
                v_html = "V101";
                return;
            }

            lector = new FileReader(ruta);
            BufferedReader contenido = new BufferedReader(lector);

            while ((texto = contenido.readLine()) != null)
            {
                System.out.println("archivo versión Html: " + texto);
                salida = texto;
            }
            // A last line "Version 1.0.5" gives "105". A single token is kept whole, which matches
            // the one-word line that ProcesarHtml writes back.
            partes = salida.split(" ");
            if (partes.length >= 2)
            {
                v_html = partes[1].replace(".", "");
            }
            else
            {
                v_html = salida;
            }

            System.out.println("version Html:" + v_html);

        } catch (FileNotFoundException ex)
        {
            // Flips the layout the same way archivoVersion does, but leaves factortiempo
            // unchanged.
            if (indiceRutasArchivos == 0)
            {
                indiceRutasArchivos = 1;
            }
            else
            {
                indiceRutasArchivos = 0;
            }
            crearLog("archivoVersionHtml:" + ex.toString());
        } catch (IOException ex)
        {
            crearLog("archivoVersionHtml:" + ex.toString());
        }
        // Closes the reader after both the success and the failure paths, outside any finally
        // block.
        try
        {
            if (lector != null)
            {
                lector.close();
            }
        } catch (IOException ex)
        {
            crearLog("archivoVersionHtml:" + ex.toString());
        }
    }

    /**
     * Mirrors DownloadFirmware for the web pages: it fetches the server's version.txt for the
     * marker, keeps the first line as n_html and, if it ranks above v_html, downloads and installs
     * it. F6 and F2 share the same URL, and this step never changes factortiempo.
     */
    private void DownloadVersionHtml()
    {
        InputStream inputStream = null;
        byte[] buffer = new byte[1024];
        // The URL is chosen from the firmware marker, so this step also waits until an installed
        // firmware version is known.
        if (v_firmware == null)
        {
            return;
        }
        ArrayList<String> lineas = new ArrayList<>();
        try
        {
            URL url = null;
            //establecer el html al cual se actualizara
            if (v_firmware.contains("F6"))
            {
                url = new URL("http://" + servidor + "/RegisbusV6/Html-1/version.txt");
            }
            else if (v_firmware.contains("F2"))
            {
                url = new URL("http://" + servidor + "/RegisbusV6/Html-1/version.txt");
            }
            else if (v_firmware.contains("F9"))
            {
                url = new URL("http://" + servidor + "/GoldCheck/Html-1/version.txt");
            }
            else
            {
                System.out.println("DownloadHtml: No se pudo establecer el html para descargarlo desde el servidor");
                crearLog("DownloadHtml: No se pudo establecer el html para descargarlo desde el servidor");
                return;
            }

            URLConnection uRLConnection = url.openConnection();
            uRLConnection.setConnectTimeout(5000);//configurar tiempo maximo
            inputStream = uRLConnection.getInputStream();
            int count;
            while ((count = inputStream.read(buffer)) > 0)
            {
                lineas.add(new String(buffer, 0, count, StandardCharsets.UTF_8).replaceAll("[^a-zA-Z0-9:,\\-\n\r]", ""));
            }
            inputStream.close();

        } catch (MalformedURLException ex)
        {
            crearLog("DownloadHtml:" + ex.toString());
            return;
        } catch (IOException ex)
        {
            crearLog("DownloadHtml:" + ex.toString());
            return;
        }
        if (lineas.size() > 0)
        {
            //nuevo html a descargar
            n_html = String.join("", lineas).split("[\r\n]")[0];
            System.out.println("n_html " + n_html);
            System.out.println("v_html " + v_html);

            //version actual del html
            if (v_html != null)
            {
                // With the default "V101" and a server version "V102", "V1" is found, "V101" sorts
                // below "V102", and the update runs.
                if (v_html.contains(n_html.substring(0, 2)))
                {
                    System.out.println("Html compatible");
                    if (v_html.compareTo(n_html) >= 0)
                    {
                        System.out.println("Html del Mini PC tiene una versión superior o igual al que quiere actualizarse online");
                        crearLog("DownloadHtml: Html actualizado a la ultima version. " + v_html);
                    }
                    else
                    {
                        System.out.println("DownloadHtml: Html se puede acutalizar");
                        if (DownloadHtml())//se inicia la descarga del html
                        {
                            ProcesarHtml();
                        }
                        else
                        {
                            System.out.println("Hubo un error en la descarga del archivo");
                        }
                    }
                }
                else
                {
                    System.out.println("Html no compatible para actualizar online");
                    crearLog("DownloadHtml: Html no compatible para actualizar online");
                }
            }
            else
            {
                System.out.println("Html del mini PC no se pudo establecer");
                crearLog("DownloadHtml: Firmware del mini PC no se pudo establecer");
            }
        }
    }

    /**
     * Called only from DownloadVersionHtml after one of the three markers has matched, so exactly
     * one of the branches below sets url.
     */
    private boolean DownloadHtml()
    {
        try
        {
            //se encarga de descargar el nuevo html desde el servidor e  el mini pc

            URL url = null;
            //establecer el html al cual se actualizara
            if (v_firmware.contains("F6"))
            {
                url = new URL("http://" + servidor + "/RegisbusV6/Html-1/" + n_html + ".zip");
            }
            else if (v_firmware.contains("F2"))
            {
                url = new URL("http://" + servidor + "/RegisbusV6/Html-1/" + n_html + ".zip");
            }
            else if (v_firmware.contains("F9"))
            {
                url = new URL("http://" + servidor + "/GoldCheck/Html-1/" + n_html + ".zip");
            }

            URLConnection uRLConnection = url.openConnection();
            uRLConnection.setConnectTimeout(5000);//configurar tiempo maximo
            //guarda el archivo en memoria flash o SD (varible)
            File file = new File(ruta_absoluta_descargas[indiceRutasArchivos]);
            if (!file.exists())
            {
                file.mkdirs();
            }
            //espera la respuesta del servidor
            InputStream in = uRLConnection.getInputStream();
            // Saves the archive as <downloads>/<n_html>.zip, using the same stream-copy loop as
            // DownloadJava.
            FileOutputStream out = new FileOutputStream(ruta_absoluta_descargas[indiceRutasArchivos] + n_html + ".zip");
            final byte[] b = new byte[1024];
            int count;
            while ((count = in.read(b)) >= 0)
            {
                out.write(b, 0, count);
            }
            out.flush();
            out.close();
            in.close();
            return true;
        } catch (MalformedURLException ex)
        {
            crearLog("DownloadHtml:" + ex.toString());
        } catch (IOException ex)
        {
            crearLog("DownloadHtml:" + ex.toString());
        }
        return false;
    }

    /**
     * Deploys a downloaded web-page zip: it extracts the zip into the home directory, syncs the
     * html folder into the web root, fixes permissions, restarts the web server service, restarts
     * the firmware jars and finally records the new version.
     */
    private void ProcesarHtml()
    {
        try
        {

            // The extraction target is fixed and does not depend on the layout index; the zip is
            // expected to contain an html folder.
            Process p = new ProcessBuilder("sudo", "unzip", "-o", ruta_absoluta_descargas[indiceRutasArchivos] + n_html + ".zip", "-d", "/home/root/").inheritIO().start();
            while (p.isAlive())
            {
                //espera por unzip
            }
            System.out.println("El archivo del html se ha descomprimido");

            System.out.println("Dando permisos al html");
            p = Runtime.getRuntime().exec("sudo chmod -R 755 /home/root/html");
            while (p.isAlive())
            {
                //espera por chmod
            }

            System.out.println("Deteniendo apache en el mini pc");
            System.out.println("Moviendo el nuevo html a la carpeta destino");
            // With no trailing slash on the source, rsync copies the html folder itself into
            // /var/www/, producing /var/www/html.
            p = new ProcessBuilder("sudo", "rsync", "-av", "/home/root/html", "/var/www/").inheritIO().start();
            while (p.isAlive())
            {
                //espera por rsync
            }

            System.out.println("Dando de nuevo permisos al html");
            p = Runtime.getRuntime().exec("sudo chmod -R 755 /var/www/html");
            while (p.isAlive())
            {
                //espera por chmod
            }

            System.out.println("Reiniciando el apache");
            // Restarts the web server so it serves the synced pages; the loop waits for the
            // restart command to exit.
            p = Runtime.getRuntime().exec("sudo service apache2 restart");
            while (p.isAlive())
            {
                //espera por reinicio apache
            }

            // All three firmware jars are killed and relaunched regardless of the marker. Each
            // relaunch is started without being waited on, and its output goes to /dev/null.
            p = Runtime.getRuntime().exec("sudo pkill -9 -f OrangeWifi.jar");
            while (p.isAlive())
            {
                //espera por pkill
            }
            p = new ProcessBuilder("sudo", "java", "-jar", "/home/root/NetBeansProjects/OrangeWifi/dist/OrangeWifi.jar").redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();

            p = Runtime.getRuntime().exec("sudo pkill -9 -f RV60.jar");
            while (p.isAlive())
            {
                //espera por pkill
            }

            p = new ProcessBuilder("sudo", "java", "-jar", "/home/root/NetBeansProjects/RV60_OrangePi/dist/RV60.jar").redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();

            p = Runtime.getRuntime().exec("sudo pkill -9 -f JavaGoldCheck.jar");
            while (p.isAlive())
            {
                //espera por pkill
            }

            p = new ProcessBuilder("sudo", "java", "-jar", "/home/pi/NetBeansProjects/JavaGoldCheck/dist/JavaGoldCheck.jar").redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();

            System.out.println("sudo echo '" + n_html + "' > " + ruta_absoluta_firmware[indiceRutasArchivos] + "versionHtml.txt");

            // Runs through sh -c so the > redirection works. It writes n_html as a single line, so
            // the next cycle's archivoVersionHtml reads it back as v_html and the same version is
            // not fetched again.
            String[] cmdline =
            {
                "sh", "-c", "sudo echo '" + n_html + "' > " + ruta_absoluta_firmware[indiceRutasArchivos] + "versionHtml.txt"
            };

            // Not waited on; the method goes on to log completion while the write may still be
            // running.
            Runtime.getRuntime().exec(cmdline);

            System.out.println("Proceso de actualización completado");

            crearLog("ProcesarHtml: El html fue actualizado de " + v_html + " a " + n_html);

        } catch (IOException ex)
        {
            crearLog("ProcesarHtml:" + ex.toString());
        }
    }
}

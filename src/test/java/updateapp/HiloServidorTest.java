/*
 * Integration tests build two device folder trees in a temporary directory, serve published files
 * from a local HTTP server, start a real HiloServidor cycle on them and poll its daily log for
 * expected messages. Helpers write firmware.txt, version.txt and zip files under tmp/servidor,
 * which the handler maps straight from request paths. The test class also acts as the firmware:
 * its main is the Main-Class of a jar packed into each firmware zip, and it records its arguments
 * in ARGUMENTOS for the checks. The HTML test also writes under /var/www/html, so it needs write
 * access there.
 */
package updateapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//cada prueba corre el ciclo real de HiloServidor sobre un dispositivo en una carpeta temporal
//y un servidor de actualizaciones HTTP en 127.0.0.1 que sirve tmp/servidor
class HiloServidorTest
{

    /**
     * The pattern is meant to match the date in the log file names that log() builds; it is fixed
     * once, when the class loads.
     */
    static final String HOY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * This is a relative path, so it resolves against the working directory. The test JVM and the
     * firmware JVM started from the installed jar must share that directory for the file to be
     * seen by both.
     */
    static final Path ARGUMENTOS = Paths.get("target/argumentos-firmware.txt");

    @TempDir
    Path tmp;
    HttpServer http;

    static String leer(Path archivo) throws IOException
    {
        // A missing file reads as an empty string, so esperar can poll before the cycle has
        // created the file.
        return Files.exists(archivo) ? new String(Files.readAllBytes(archivo), StandardCharsets.UTF_8) : "";
    }

    //espera (hasta 60 s) a que el archivo contenga todos los textos
    static void esperar(Path archivo, String... textos) throws Exception
    {
        for (String texto : textos)
        {
            // There are 300 tries of 200 ms each, so each text gets its own 60 s budget and two
            // texts can take up to 120 s.
            for (int i = 0; i < 300 && !leer(archivo).contains(texto); i++)
            {
                Thread.sleep(200);
            }
            assertTrue(leer(archivo).contains(texto), archivo + " no contiene: " + texto);
        }
    }

    String servidor() throws IOException
    {
        Path raiz = tmp.resolve("servidor");
        // Port 0 makes the system pick a free port, so parallel runs do not clash. Backlog 0 means
        // the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", intercambio ->
        {
            // substring(1) drops the leading slash so the path resolves under raiz. For example,
            // /RegisbusV6/Html-1/version.txt maps to raiz/RegisbusV6/Html-1/version.txt.
            Path archivo = raiz.resolve(intercambio.getRequestURI().getPath().substring(1));
            byte[] datos = Files.isRegularFile(archivo) ? Files.readAllBytes(archivo) : new byte[0];
            // A missing file and an empty published file both give 404. A length of -1 tells
            // HttpServer that there is no body.
            intercambio.sendResponseHeaders(datos.length > 0 ? 200 : 404, datos.length > 0 ? datos.length : -1);
            intercambio.getResponseBody().write(datos);
            intercambio.close();
        });
        http.start();
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterEach
    void detenerServidor()
    {
        if (http != null)
        {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            http.stop(0);
        }
    }

    void publicar(String ruta, String contenido) throws IOException
    {
        Path archivo = tmp.resolve("servidor/" + ruta);
        Files.createDirectories(archivo.getParent());
        Files.write(archivo, contenido.getBytes(StandardCharsets.UTF_8));
    }

    //firmware de prueba: escribe mucho en su salida y despues anota sus argumentos
    public static void main(String[] args) throws IOException
    {
        // The 100,000 lines are more than a pipe buffer holds. If the cycle neither drains nor
        // redirects the child's output, the child blocks here and never writes ARGUMENTOS.
        for (int i = 0; i < 100_000; i++)
        {
            System.out.println("salida del firmware " + i);
        }
        // With no arguments the file holds exactly "argumentos:", which is what comprobarInstalado
        // requires.
        Files.write(ARGUMENTOS, ("argumentos:" + String.join(" ", args)).getBytes(StandardCharsets.UTF_8));
    }

    //publica un zip cuyas entradas tienen como contenido su propio nombre (las .txt, un jar real que corre
    //main) y 3000 entradas varios0, varios1..., para que unzip y rsync -v escriban mas de lo que cabe en una tuberia
    void publicarZip(String ruta, String varios, String... entradas) throws IOException
    {
        Path archivo = tmp.resolve("servidor/" + ruta);
        Files.createDirectories(archivo.getParent());
        Manifest manifiesto = new Manifest();
        manifiesto.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Main-Class names this test class, so running the packed jar runs the main above.
        manifiesto.getMainAttributes().put(Attributes.Name.MAIN_CLASS, HiloServidorTest.class.getName());
        // Class-Path points at the directory or jar holding the compiled test classes, because the
        // packed jar itself contains no classes.
        manifiesto.getMainAttributes().put(Attributes.Name.CLASS_PATH, HiloServidorTest.class.getProtectionDomain().getCodeSource().getLocation().toString());
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // Closing right away yields a jar with only a manifest. Its bytes are reused for each .txt
        // entry below.
        new JarOutputStream(jar, manifiesto).close();
        try (OutputStream salida = Files.newOutputStream(archivo); ZipOutputStream zip = new ZipOutputStream(salida))
        {
            for (String entrada : entradas)
            {
                zip.putNextEntry(new ZipEntry(entrada));
                zip.write(entrada.endsWith(".txt") ? jar.toByteArray() : entrada.getBytes(StandardCharsets.UTF_8));
            }
            for (int i = 0; i < 3000; i++)
            {
                zip.putNextEntry(new ZipEntry(varios + i));
                // Each of the 3000 entries holds the prefix itself, not its own name. So
                // varios2999 contains, for example, "F60102/lib/libreria", which is what
                // comprobarInstalado reads from libreria2999.
                zip.write(varios.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    //publica firmware.txt (terminado en salto de linea) y su zip: el jar (como .txt), librerias y un audio
    void publicarFirmware(String carpeta, String firmware, String jar) throws IOException
    {
        publicar(carpeta + "/firmware.txt", firmware + "\n");
        // For F60102 and RV60 this publishes carpeta/F60102.zip with F60102/RV60.txt (the jar),
        // F60102/audio/aviso.wav and F60102/lib/libreria0 to libreria2999.
        publicarZip(carpeta + "/" + firmware + ".zip", firmware + "/lib/libreria", firmware + "/" + jar + ".txt", firmware + "/audio/aviso.wav");
    }

    //el jar corre sin los argumentos de una redireccion y no queda escribible por otros usuarios
    static void comprobarInstalado(Path app, String firmware, String jar) throws Exception
    {
        esperar(ARGUMENTOS, "argumentos:");
        // An exact match, not contains, so any argument passed to the jar fails the test.
        assertEquals("argumentos:", leer(ARGUMENTOS));
        assertFalse(Files.getPosixFilePermissions(app.resolve("dist/" + jar + ".jar")).contains(PosixFilePermission.OTHERS_WRITE));
        // The checks expect the zip's firmware folder to land in the app folder, with its .txt
        // entry installed as dist/<jar>.jar.
        assertEquals(firmware + "/lib/libreria", leer(app.resolve("dist/lib/libreria2999")));
        assertEquals(firmware + "/audio/aviso.wav", leer(app.resolve("audio/aviso.wav")));
    }

    static Path log(Path raiz, int indice)
    {
        return raiz.resolve("dispositivo" + indice + "/Logs/logUA-" + HOY + ".txt");
    }

    //arma los dos tipos de dispositivo bajo raiz, escribe version.txt en el indicado y arranca el ciclo
    static void iniciar(Path raiz, String servidor, int indice, String version) throws IOException
    {
        // Removing a leftover file keeps an earlier test's firmware run from satisfying esperar.
        Files.deleteIfExists(ARGUMENTOS);
        HiloServidor hilo = new HiloServidor();
        // The server field is set before start so the cycle uses it from its first pass.
        hilo.servidor = servidor;
        // Both device layouts are built under dispositivo0 and dispositivo1, but version.txt is
        // written only for indice. This lets the tests see which index the cycle settles on.
        for (int i = 0; i < 2; i++)
        {
            Path d = raiz.resolve("dispositivo" + i);
            for (String carpeta : new String[]
            {
                "Logs", "descargas", "variables", "RV60_OrangePi/dist/lib", "RV60_OrangePi/audio", "JavaGoldCheck/dist/lib", "JavaGoldCheck/audio"
            })
            {
                Files.createDirectories(d.resolve(carpeta));
            }
            hilo.ruta_absoluta[i] = d + "/Logs/";
            hilo.ruta_absoluta_descargas[i] = d + "/descargas/";
            hilo.ruta_absoluta_firmware[i] = d + "/variables/";
            hilo.ruta_absoluta_appJava[i] = d + "/";
        }
        Files.write(raiz.resolve("dispositivo" + indice + "/variables/version.txt"), version.getBytes(StandardCharsets.UTF_8));
        // As a daemon, the endless cycle does not keep the test JVM alive after the tests end.
        hilo.setDaemon(true);
        hilo.start();
    }

    @Test
    void actualizaElFirmwareF6() throws Exception
    {
        publicarFirmware("RegisbusV6/JavaV6-1", "F60102", "RV60");
        // version.txt uses the form date;firmware,OK. Here the device has F60101 and the server
        // publishes F60102, so an update is expected.
        iniciar(tmp, servidor(), 0, "2026-12-01;F60101,OK");

        esperar(log(tmp, 0), "El firmware JAVA fue actualizado de F60101 a F60102", "DownloadHtml:");
        // The downloaded zip is expected to stay in the downloads folder after installing.
        assertTrue(Files.exists(tmp.resolve("dispositivo0/descargas/F60102.zip")));
        comprobarInstalado(tmp.resolve("dispositivo0/RV60_OrangePi"), "F60102", "RV60");
    }

    @Test
    void noActualizaElFirmwareAlDiaDeOtraFamiliaOSinServidor() throws Exception
    {
        String servidor = servidor();
        publicar("RegisbusV6/JavaRCRB/firmware.txt", "F2105");
        publicar("RegisbusV6/JavaV6-1/firmware.txt", "F90102");
        // The four cases use separate roots but share one server, so their cycles run side by
        // side.
        iniciar(tmp.resolve("f2"), servidor, 0, "2026-12-01;F2.1.5,OK");
        // This device reports F60101, while the published folder offers F90102. The log is
        // expected to call it not compatible.
        iniciar(tmp.resolve("otraFamilia"), servidor, 0, "2026-12-01;F60101,OK");
        // Port 1 has no listener, so the download is expected to fail and log "Download:".
        iniciar(tmp.resolve("sinServidor"), "127.0.0.1:1", 0, "2026-12-01;F60101,OK");
        Files.createDirectories(tmp.resolve("vacios/dispositivo0/variables"));
        // version.txt is empty and versionHtml.txt is an empty file, so neither the firmware nor
        // the HTML version can be read.
        Files.write(tmp.resolve("vacios/dispositivo0/variables/versionHtml.txt"), new byte[0]);
        iniciar(tmp.resolve("vacios"), servidor, 0, "");

        esperar(log(tmp.resolve("f2"), 0), "Firmware actualizado a la ultima version. F2105", "DownloadHtml:");
        esperar(log(tmp.resolve("otraFamilia"), 0), "Firmware no compatible para actualizar online", "DownloadHtml:");
        esperar(log(tmp.resolve("sinServidor"), 0), "Download:", "DownloadHtml:");
        esperar(log(tmp.resolve("vacios"), 0), "No se pudo establecer el firmware", "DownloadHtml:");
        for (String caso : new String[]
        {
            "f2", "otraFamilia", "sinServidor", "vacios"
        })
        {
            // None of the four cases may leave any file in its downloads folder.
            assertEquals(0, tmp.resolve(caso + "/dispositivo0/descargas").toFile().list().length, caso);
        }
    }

    @Test
    void actualizaUnGoldCheck() throws Exception
    {
        // The published folder differs from the V6 one, and the device sits at index 1, so the
        // cycle has to move past index 0 to find it.
        publicarFirmware("GoldCheck/Java", "F90102", "JavaGoldCheck");
        iniciar(tmp, servidor(), 1, "2026-12-01;F90101,OK");

        //el primer ciclo no encuentra version.txt en el indice 0 y cambia; el segundo, 15 s despues, instala
        esperar(log(tmp, 1), "El firmware JAVA fue actualizado de F90101 a F90102", "DownloadHtml:");
        comprobarInstalado(tmp.resolve("dispositivo1/JavaGoldCheck"), "F90102", "JavaGoldCheck");
        // trim allows a trailing line break after the version written by the cycle.
        assertEquals("UA0003", leer(tmp.resolve("dispositivo1/variables/UpdateApp.txt")).trim());
    }

    @Test
    void actualizaElHtml() throws Exception
    {
        Path pagina = Paths.get("/var/www/html/prueba-updateapp.html");
        // The page paths are fixed system paths, so results from a previous run are removed first,
        // or they would pass the assertions without any update.
        new ProcessBuilder("rm", "-rf", pagina.toString(), "/var/www/html/prueba-updateapp", "/home/root/html/prueba-updateapp").start().waitFor();
        // The device has no versionHtml.txt, yet the test expects the log to report V101 as the
        // prior version.
        publicar("RegisbusV6/Html-1/version.txt", "V102\n");
        // The zip entries sit under html/, and the checks expect them under /var/www/html, for
        // example html/prueba-updateapp.html becoming /var/www/html/prueba-updateapp.html.
        publicarZip("RegisbusV6/Html-1/V102.zip", "html/prueba-updateapp/pagina", "html/prueba-updateapp.html");
        iniciar(tmp, servidor(), 0, "2026-12-01;F60101,OK");

        esperar(log(tmp, 0), "El html fue actualizado de V101 a V102");
        assertEquals("html/prueba-updateapp.html", leer(pagina));
        assertEquals("html/prueba-updateapp/pagina", leer(Paths.get("/var/www/html/prueba-updateapp/pagina2999")));
        assertFalse(Files.getPosixFilePermissions(pagina).contains(PosixFilePermission.OTHERS_WRITE));
        esperar(tmp.resolve("dispositivo0/variables/versionHtml.txt"), "V102");
    }
}

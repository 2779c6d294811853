/*
 * Runs against a server started through ServerHarness and checks the upload_file and download_file
 * routes, the web file store and short links. A one-time setup creates the Inceptium ID s7files,
 * logs in its admin and keeps that session prefix in auth, which every test shares. upload builds
 * a multipart body by hand and hands it to post, which sends it after auth. download adds no
 * prefix, so each test chooses whether a session goes along. Stored files are checked on disk
 * under UPLOAD, the private upload folder of the app class.
 */
package calreno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Upload and download of files, web file store, short links.
 */
public class FilesTest {

    /**
     * Inceptium ID created in setup; it also names the per-ID storage folder in UPLOAD and appears
     * in every link the server answers.
     */
    static final String ID = "s7files";
    static final String APP = "calreno.core.server.IncAppServer";
    /**
     * Folder where PRIVATE uploads for APP land; tests read stored files here, one subfolder per
     * prefixfilename, under a subclasswhowrite folder when one is given.
     */
    static final File UPLOAD = new File(ServerHarness.HOME, "homes/IDStorage/" + ID + "/AppData/PRIVATE/" + APP + "/upload");
    /**
     * Query prefix carrying the admin session of ID; set once in start and read by post and by the
     * downloads that need a session.
     */
    static String auth;

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
        // The super ID's admin creates the test ID, and only then can the new ID's admin log in
        // with the default password; that session becomes auth.
        String admin = ServerHarness.login("super", "admin", "CHANGE_ME");
        ServerHarness.get("/addnewinceptiumid" + ServerHarness.auth("super", "admin", admin) + "&new_inceptiumid=" + ID);
        auth = ServerHarness.auth(ID, "admin", ServerHarness.login(ID, "admin", "CHANGE_ME"));
    }

    /**
     * POSTs the files (name, content, name, content, ...; a null name: a form field) as multipart/form-data to /upload_file
     */
    static String upload(String params, Object... files) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Arguments come in name/content pairs, so i steps by two and i + 1 holds the content; the
        // part's field name is f plus the pair index, e.g. f0, f2.
        for (int i = 0; i < files.length; i += 2) {
            // A null name leaves out the filename attribute, which makes the part a plain form
            // field rather than a file.
            body.write(("--s7bound\r\nContent-Disposition: form-data; name=\"f" + i + "\"" + (files[i] == null ? "" : "; filename=\"" + files[i] + "\"")
                    + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // byte[] content is written unchanged so binary data survives; anything else goes
            // through toString and UTF-8.
            body.write(files[i + 1] instanceof byte[] ? (byte[]) files[i + 1] : files[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter ends the body and must match the boundary declared in post's
        // Content-Type header.
        body.write("--s7bound--\r\n".getBytes(StandardCharsets.UTF_8));
        return post(params, body.toByteArray());
    }

    static String post(String params, byte[] body) throws Exception {
        // params follows auth directly, so it must start with the :: separator, as every caller
        // here passes it.
        HttpRequest post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ServerHarness.HTTP_PORT + "/upload_file" + auth + params))
                .header("Content-Type", "multipart/form-data; boundary=s7bound").POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        // The answer body comes back as text, which is either a link or an error word.
        return HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * query is appended to the route as given, so callers supply either auth or their own
     * ?inceptiumid= part; the body is kept as bytes for exact comparison.
     */
    static HttpResponse<byte[]> download(String query) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ServerHarness.HTTP_PORT + "/download_file"
                + query)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void uploadStoresEveryFileAndAnswersTheLinkOfTheLast() throws Exception {
        // Contains values outside printable text; compared byte for byte later against the stored
        // a.bin.
        byte[] bin = {0, 1, (byte) 0xff, 13, 10, 45, 45, 7};
        String link = upload("::prefixfilename=U1::areacontext=PRIVATE::appclass=" + APP + "::subclasswhowrite=java.lang.String",
                "a.bin", bin, "b.txt", "second");
        // Only one link is answered, for the last file; its path is APP/upload, then
        // subclasswhowrite, then prefixfilename, then the file name.
        assertEquals("infile://download_file?inceptiumid=" + ID + "::areacontext=PRIVATE::path=" + APP + "/upload/java.lang.String/U1/b.txt", link);
        assertArrayEquals(bin, Files.readAllBytes(new File(UPLOAD, "java.lang.String/U1/a.bin").toPath()));
        assertEquals("second", Files.readString(new File(UPLOAD, "java.lang.String/U1/b.txt").toPath()));
        // Without subclasswhowrite the path skips that level, and the leading form field without a
        // filename does not become the link.
        assertEquals("infile://download_file?inceptiumid=" + ID + "::areacontext=PRIVATE::path=" + APP + "/upload/U3/c.txt",
                upload("::prefixfilename=U3::areacontext=PRIVATE::appclass=" + APP, null, "a field", "c.txt", "third"));
        assertEquals("third", Files.readString(new File(UPLOAD, "U3/c.txt").toPath()));
    }

    @Test
    void uploadAnswersAnEmptyBodyAndClosesTheFileOfACutOne() throws Exception {
        // An empty body is answered with an empty string, not an error.
        assertEquals("", post("::prefixfilename=E1::areacontext=PRIVATE::appclass=" + APP, new byte[0]));
        // This body never reaches a closing boundary, so the file part is cut short and the answer
        // is UPLOAD_ERROR.
        assertEquals("UPLOAD_ERROR", post("::prefixfilename=E1::areacontext=PRIVATE::appclass=" + APP, ("--s7bound\r\nContent-Disposition: form-data;"
                + " name=\"f\"; filename=\"s7cut.txt\"\r\n\r\ncut").getBytes(StandardCharsets.UTF_8)));
        // Lists this process's open descriptors on Linux; only descriptors of the test process are
        // seen, so the check covers a server running in the same process.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("/s7cut.txt"), "the server keeps the cut file open");
        }
    }

    @Test
    void downloadServesTheUploadedFileWithItsTypeAndDisposition() throws Exception {
        upload("::prefixfilename=D1::areacontext=PRIVATE::appclass=" + APP, "t.txt", "plain text", "d.xml", "<a>1</a>");
        // Downloads with the session prefix, using the same area and path shape the upload link
        // had.
        HttpResponse<byte[]> txt = download(auth + "::areacontext=PRIVATE::path=" + APP + "/upload/D1/t.txt");
        assertEquals(200, txt.statusCode());
        assertEquals("plain text", new String(txt.body(), StandardCharsets.UTF_8));
        // The .txt file comes as text/plain and inline, while the .xml below comes as
        // application/xml and attachment, so the disposition follows the file type.
        assertEquals("text/plain", txt.headers().firstValue("Content-Type").get());
        assertEquals("inline; filename=t.txt", txt.headers().firstValue("Content-Disposition").get());
        HttpResponse<byte[]> xml = download(auth + "::areacontext=PRIVATE::path=" + APP + "/upload/D1/d.xml");
        assertEquals("application/xml", xml.headers().firstValue("Content-Type").get());
        assertEquals("attachment; filename=d.xml", xml.headers().firstValue("Content-Disposition").get());
    }

    @Test
    void webFileStoreGivesAnIdAndPathAndWritesTheData() throws Exception {
        // The answer is an id and an absolute file path joined by ::, so split gives them as
        // elements 0 and 1.
        String[] idAndPath = ServerHarness.get("/getwebfilestoreid" + auth + "::boxposition=box1::filename=s7.txt").body().split("::");
        assertEquals(new File(ServerHarness.HOME, "homes/IDStorage/" + ID + "/WebFileStore/box1/s7.txt").getAbsolutePath(), idAndPath[1]);
        // data is URL-encoded in the query; %20 is a space, so the file must read hello s7.
        assertEquals("data written to s7.txt", ServerHarness.get("/putwebfilestorage" + auth + "::id=" + idAndPath[0] + "::data=hello%20s7").body());
        assertEquals("hello s7", Files.readString(new File(idAndPath[1]).toPath()));
    }

    @Test
    void shortLinkRefreshesToTheStoredLinkAndAnUnknownOneIsEmpty() throws Exception {
        // The & characters must appear as &amp; inside the meta refresh tag.
        String full = "https://example.org/s7?a=1&b=2";
        try (Connection cnn = ServerHarness.db("inceptium_cloud")) {
            // Rows go straight into INShortLink with the target Base64-encoded; replace lets
            // reruns overwrite existing keys.
            cnn.createStatement().execute("replace into INShortLink values ('s7link','"
                    + Base64.getEncoder().encodeToString(full.getBytes(StandardCharsets.UTF_8)) + "'), ('s7quote','"
                    + Base64.getEncoder().encodeToString("https://example.org/s7?q=\"x\"".getBytes(StandardCharsets.UTF_8)) + "')");
        }
        assertTrue(ServerHarness.get("/shortlink?link=s7link").body().contains("<meta http-equiv=\"refresh\" content=\"0; URL="
                + full.replace("&", "&amp;") + "\" />"));
        // Double quotes in the stored link become &quot;, so the content attribute stays closed.
        assertTrue(ServerHarness.get("/shortlink?link=s7quote").body().contains("content=\"0; URL=https://example.org/s7?q=&quot;x&quot;\" />"));
        // An unknown key is answered with an empty body.
        assertEquals("", ServerHarness.get("/shortlink?link=s7none").body());
    }

    @Test
    void downloadRulesPublicWithoutSessionMissingFileAndFolder() throws Exception {
        String link = upload("::prefixfilename=P1::areacontext=PUBLIC::appclass=" + APP, "pub.txt", "for all");
        // The path is cut from the answered link after the 7 characters of ::path=.
        String path = link.substring(link.indexOf("::path=") + 7);
        // No session prefix: a PUBLIC file is served to anyone who names the ID.
        HttpResponse<byte[]> pub = download("?inceptiumid=" + ID + "::areacontext=PUBLIC::path=" + path);
        assertEquals(200, pub.statusCode());
        assertEquals("for all", new String(pub.body(), StandardCharsets.UTF_8));
        // The same path asked in the PRIVATE area without a session gets this refusal text.
        assertEquals("UNAUTHORIZED - SESSION TIME OUT OR NOT FOUND", new String(download("?inceptiumid=" + ID
                + "::user=admin::areacontext=PRIVATE::path=" + path).body(), StandardCharsets.UTF_8));
        // A missing file gives 404, while naming the P1 folder itself gives 403.
        assertEquals(404, download("?inceptiumid=" + ID + "::areacontext=PUBLIC::path=" + APP + "/upload/P1/none.txt").statusCode());
        assertEquals(403, download("?inceptiumid=" + ID + "::areacontext=PUBLIC::path=" + APP + "/upload/P1").statusCode());
    }

    @Test
    void downloadKeepsThePathInItsAreaAndWritesTheMissingNameAsText() throws Exception {
        upload("::prefixfilename=S1::areacontext=PUBLIC::appclass=" + APP, "p.txt", "public");
        upload("::prefixfilename=S1::areacontext=PRIVATE::appclass=" + APP, "s.txt", "private");
        // A ../ path from PUBLIC into PRIVATE is refused with 403 even though s.txt exists there.
        assertEquals(403, download("?inceptiumid=" + ID + "::areacontext=PUBLIC::path=../PRIVATE/" + APP + "/upload/S1/s.txt").statusCode());
        // The requested name arrives percent-encoded and is shown HTML-escaped in the not-found
        // page.
        assertTrue(new String(download("?inceptiumid=" + ID + "::areacontext=PUBLIC::path=%3Cb%3Ex%3C/b%3E.txt").body(), StandardCharsets.UTF_8)
                .endsWith("/&lt;b&gt;x&lt;/b&gt;.txt not found</h1></body></html>"));
    }

    @Test
    void uploadRefusesAPathOutOfTheBaseAndAnUnknownApp() throws Exception {
        // A prefixfilename that climbs out of the upload folder is refused, and nothing is created
        // at the target.
        assertEquals("UPLOAD_ERROR", upload("::prefixfilename=../../s7out::areacontext=PRIVATE::appclass=" + APP, "x.txt", "x"));
        assertFalse(new File(UPLOAD, "../../s7out").exists());
        // Deleting first ensures only a file written by the upload below could make the next
        // assertion fail.
        Files.deleteIfExists(new File(UPLOAD, "s7up.txt").toPath());
        // Here the file name itself climbs one level, which would land in UPLOAD; it is refused
        // the same way.
        assertEquals("UPLOAD_ERROR", upload("::prefixfilename=N2::areacontext=PRIVATE::appclass=" + APP, "../s7up.txt", "x"));
        assertFalse(new File(UPLOAD, "s7up.txt").exists());
        // An app class that cannot be found gets its own error text.
        assertEquals("UPLOAD_ERROR - APP CLASS NOT FOUND", upload("::prefixfilename=N::areacontext=PRIVATE::appclass=s7.NoApp", "y.txt", "y"));
    }
}

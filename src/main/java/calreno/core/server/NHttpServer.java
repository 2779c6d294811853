/*
 * HTTP server built on HttpCore NIO. The constructor registers each route's handler under its
 * exact path, plus a catch-all "*" handler that serves files from the web root. start and shutdown
 * delegate to the HttpCore server. The file handler accepts only GET and HEAD. It keeps resolved
 * paths inside the web root, serves index.html for directories and guesses each file's content
 * type.
 */
package calreno.core.server;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.nio.bootstrap.HttpServer;
import org.apache.http.impl.nio.bootstrap.ServerBootstrap;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.entity.NFileEntity;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.BasicAsyncRequestConsumer;
import org.apache.http.nio.protocol.BasicAsyncResponseProducer;
import org.apache.http.nio.protocol.HttpAsyncExchange;
import org.apache.http.nio.protocol.HttpAsyncRequestConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestHandler;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP server (HttpCore NIO): one handler a route, every other path served as a file of the web root.
 */
public class NHttpServer {

    private final HttpServer server;

    public NHttpServer(int port, int ioThreads, File webroot, Map<String, HttpAsyncRequestHandler<HttpRequest>> routes) {
        // The socket timeout is 15000 ms. The I/O thread count is never below 1, so 0 or a
        // negative setting gives one thread.
        ServerBootstrap bootstrap = ServerBootstrap.bootstrap()
                .setListenerPort(port)
                .setServerInfo("Inceptium/1.5")
                .setIOReactorConfig(IOReactorConfig.custom().setSoTimeout(15000).setTcpNoDelay(true).setSoReuseAddress(true)
                        .setIoThreadCount(Math.max(1, ioThreads)).build());
        // In HttpCore's URI matching an exact path wins over the "*" pattern, so routes take
        // precedence over file serving.
        for (Map.Entry<String, HttpAsyncRequestHandler<HttpRequest>> route : routes.entrySet()) {
            bootstrap.registerHandler(route.getKey(), route.getValue());
        }
        bootstrap.registerHandler("*", new HttpFileHandler(webroot));
        server = bootstrap.create();
    }

    public void start() throws IOException {
        server.start();
    }

    public void shutdown() {
        // Gives open exchanges up to one second to finish before the server closes.
        server.shutdown(1, TimeUnit.SECONDS);
    }

    /**
     * the files of the web root
     */
    static class HttpFileHandler implements HttpAsyncRequestHandler<HttpRequest> {

        private final File webroot;

        HttpFileHandler(File webroot) {
            this.webroot = webroot;
        }

        @Override
        public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest request, HttpContext context) {
            // BasicAsyncRequestConsumer buffers the whole request, body included, before handle is
            // called.
            return new BasicAsyncRequestConsumer();
        }

        @Override
        public void handle(HttpRequest request, HttpAsyncExchange exchange, HttpContext context) throws HttpException, IOException {
            HttpResponse response = exchange.getResponse();
            // The method is upper-cased first, so "get" is treated the same as "GET".
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ROOT);
            // Removes the query and fragment, e.g. "/app/page.html?x=1" becomes "/app/page.html".
            String path = request.getRequestLine().getUri().replaceFirst("[?#].*$", "");
            // Percent-escapes are decoded as UTF-8, e.g. "%20" becomes a space. URLDecoder also
            // turns '+' into a space.
            File file = new File(webroot, URLDecoder.decode(path, StandardCharsets.UTF_8));
            if (!method.equals("GET") && !method.equals("HEAD")) {
                response.setStatusCode(HttpStatus.SC_METHOD_NOT_ALLOWED);
                response.setEntity(new NStringEntity(method + " method not supported", ContentType.TEXT_PLAIN));
            } else if (!file.getCanonicalFile().toPath().startsWith(webroot.getCanonicalFile().toPath())) {
                response.setStatusCode(HttpStatus.SC_FORBIDDEN);
                response.setEntity(new NStringEntity("Access denied", ContentType.TEXT_PLAIN));
            } else if (file.isDirectory() && new File(file, "index.html").isFile()) {
                response.setStatusCode(HttpStatus.SC_OK);
                response.setEntity(new NFileEntity(new File(file, "index.html"), ContentType.TEXT_HTML));
            } else if (!file.isFile()) {
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                response.setEntity(new NStringEntity("File " + path + " not found", ContentType.TEXT_PLAIN));
            } else {
                response.setStatusCode(HttpStatus.SC_OK);
                // The content type is guessed from the file name, e.g. "a.html" gives text/html.
                // Names with no known type are sent as application/octet-stream.
                response.setEntity(new NFileEntity(file, ContentType.create(java.net.URLConnection.guessContentTypeFromName(file.getName()) == null
                        ? "application/octet-stream" : java.net.URLConnection.guessContentTypeFromName(file.getName()))));
            }
            // Every branch sets a status and an entity, so a response is always submitted.
            exchange.submitResponse(new BasicAsyncResponseProducer(response));
        }
    }
}

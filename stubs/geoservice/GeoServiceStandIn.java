// Stand-in for the maker's geo lookup service, which can't be had here: a loopback HTTP server that
// answers each lookup with the caller's address; it knows no locations, so the country is "ZZ".
package geoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class GeoServiceStandIn {
    public static String start() throws IOException {
        HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/geoservice/v1/getlocation/", new HttpHandler() {
            @Override
            public void handle( HttpExchange exchange ) throws IOException {
                String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
                byte[] body = ( "{\"ip\":\"" + ip + "\",\"country\":\"ZZ\"}" ).getBytes( "UTF-8" );
                exchange.sendResponseHeaders( 200, body.length );
                exchange.getResponseBody().write( body );
                exchange.close();
            }
        } );
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/geoservice/v1/getlocation/";
    }
}

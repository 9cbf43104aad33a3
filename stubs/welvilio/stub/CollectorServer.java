/*
 * Stand-in for the vendor's config and upload server, which can't be had here. A small HTTP server
 * on 127.0.0.1: it decodes each request with the generated protocol classes, keeps what it
 * received for the caller to read, and answers from that and from its own settings.
 */
package welvilio.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvilio.sdk.proto.PBSDKTransfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CollectorServer {

    public static final int UPLOAD_OK = 200;
    public static final int UPLOAD_UNREADABLE = 400;

    private final HttpServer server;

    /** Every SDKRequest received, in order, with its header. */
    public final List<PBSDKTransfer.SDKRequest> requests = new CopyOnWriteArrayList<>();
    public final List<PBSDKTransfer.ConfigRequest> configRequests = new CopyOnWriteArrayList<>();
    public final List<PBSDKTransfer.UploadDataRequest> uploadRequests = new CopyOnWriteArrayList<>();

    /** Settings of the answers. */
    public volatile boolean needTrace = true;
    public volatile String tcpingUrl;
    /** When set, every request is kept but answered with HTTP 503. */
    public volatile boolean refusing;

    public CollectorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config/", exchange -> answer(exchange, true));
        server.createContext("/upload/", exchange -> answer(exchange, false));
        server.start();
        tcpingUrl = baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String configUrl() {
        return baseUrl() + "config/";
    }

    public String uploadUrl() {
        return baseUrl() + "upload/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean config) throws IOException {
        PBSDKTransfer.SDKResponse.Builder response = PBSDKTransfer.SDKResponse.newBuilder();
        try (InputStream in = exchange.getRequestBody()) {
            PBSDKTransfer.SDKRequest request = PBSDKTransfer.SDKRequest.parseFrom(in);
            requests.add(request);
            if (config) {
                PBSDKTransfer.ConfigRequest configRequest = PBSDKTransfer.ConfigRequest.parseFrom(request.getDatas(0));
                configRequests.add(configRequest);
                response.setConfigResponse(PBSDKTransfer.ConfigResponse.newBuilder()
                        .setUploadUrl(uploadUrl())
                        .setTcpingUrl(tcpingUrl)
                        .setDeviceIp(exchange.getRemoteAddress().getAddress().getHostAddress())
                        .setStatmainid(request.getHeader().getDeviceId() + "-" + configRequests.size())
                        .setServerTime(System.currentTimeMillis())
                        .setNeedTrace(needTrace));
            } else {
                int code = UPLOAD_OK;
                for (ByteString data : request.getDatasList()) {
                    try {
                        uploadRequests.add(PBSDKTransfer.UploadDataRequest.parseFrom(data));
                    } catch (InvalidProtocolBufferException e) {
                        code = UPLOAD_UNREADABLE;
                    }
                }
                response.setUploadDataResponse(PBSDKTransfer.UploadDataResponse.newBuilder()
                        .setResponseCode(code)
                        .setNeedTrace(needTrace));
            }
        } catch (InvalidProtocolBufferException | IndexOutOfBoundsException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        if (refusing) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        byte[] body = response.build().toByteArray();
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

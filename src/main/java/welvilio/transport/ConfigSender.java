/*
 * Sends one batch of serialized payloads to the agent's config or upload endpoint over HTTP or
 * HTTPS and returns the parsed protobuf response. The request header comes from the
 * ConfigHarvester passed to the constructor. Host, port, path and the protocol choice are read
 * from AgentContext on every call, so a change there applies to the next send. An I/O failure or
 * any status other than 200 reaches the caller as a NetworkException.
 */
package welvilio.transport;

import welvilio.com.welvilio.agent.android.harvest.ConfigHarvester;
import welvilio.net.NetworkException;

import com.google.protobuf.ByteString;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.sdk.proto.PBSDKTransfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Posts serialized requests, wrapped with the SDK header, to the config or the upload server that
 * AgentContext holds, and parses the server's answer.
 */
public final class ConfigSender {

    /**
     * Used as both the connect timeout and the read timeout, so each of those waits can last 15
     * seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private final ConfigHarvester harvester;

    public ConfigSender(ConfigHarvester harvester) {
        this.harvester = harvester;
    }

    /**
     * Each element of datas must be a byte[]; any other type fails with ClassCastException before
     * a connection is opened. An empty list still posts a request that carries only the header.
     */
    public final PBSDKTransfer.SDKResponse send(List datas, boolean isConfig) throws NetworkException, InterruptedException {
        PBSDKTransfer.SDKRequest.Builder request = PBSDKTransfer.SDKRequest.newBuilder()
                .setHeader(harvester.getHeaderBuilder().build());
        for (Object data : datas) {
            request.addDatas(ByteString.copyFrom((byte[]) data));
        }
        String protocol = AgentContext.httpConfigUsed ? "http" : "https";
        HttpURLConnection connection = null;
        try {
            URL url = isConfig
                    ? new URL(protocol, AgentContext.getConfigHost(), AgentContext.getConfigPort(), AgentContext.getConfigPath())
                    : new URL(protocol, AgentContext.getUploadHost(), AgentContext.getUploadPort(), AgentContext.getUploadPath());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-protobuf");
            try (OutputStream out = connection.getOutputStream()) {
                request.build().writeTo(out);
            }
            // getResponseCode sends the request and waits for the status; any status other than
            // 200, including other 2xx codes, counts as a failure.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // NetworkException is not an IOException, so this one passes the catch below with
                // its own message.
                throw new NetworkException(url + " answered HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return PBSDKTransfer.SDKResponse.parseFrom(in);
            }
        } catch (IOException e) {
            throw new NetworkException("send to the " + (isConfig ? "config" : "upload") + " server failed", e);
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, and only after the response body has been
                // parsed.
                connection.disconnect();
            }
        }
    }
}

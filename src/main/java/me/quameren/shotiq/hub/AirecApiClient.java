/*
 * Wraps an UploadClient built for one base URL and delegates session start and next-capture calls
 * to it, always passing 600 as the session start's second argument.
 */
package me.quameren.shotiq.hub;

public class AirecApiClient {
    private final UploadClient uploadClient;

    public AirecApiClient(String baseUrl) {
        this.uploadClient = new UploadClient(baseUrl);
    }

    public UploadClient.SessionStartResult startSession(String missionId) throws Exception {
        return uploadClient.startSession(missionId, 600);
    }

    public UploadClient.NextCaptureResult nextCapture(String sessionId) throws Exception {
        return uploadClient.nextCapture(sessionId);
    }
}

/*
 * Holds one capture as an immutable record: the constructor copies its 28 arguments into public
 * final fields without checks, and toUploadPayload hands a subset of them, plus a caller-supplied
 * fallback id, to UploadPayload. Boxed types such as Double, Integer and Boolean let each measured
 * value be null when it is unknown, while reviqMode is a primitive and is always true or false.
 * Inside DraftStore the simple name CapturedItem means that class's nested type, so the two types
 * are not interchangeable.
 */
package me.quameren.shotiq.hub;

import java.io.File;

/**
 * One capture (photo or audio comment) of the running camera session, held in memory. The draft
 * keeps its persisted form (DraftStore.CapturedItem); the upload sends its UploadPayload.
 */
public class CapturedItem {
    /**
     * This field is not passed on by toUploadPayload, and neither are file, sessionId,
     * captureNonce, reporterId, reviqMode, returnUrl, atid and overlayFile; they exist only in
     * this in-memory record.
     */
    public final String contentId;
    public final File file;
    public final String assetType;
    public final String capturedAtIso;
    public final String missionId;
    public final String sessionId;
    public final String captureId;
    public final String captureNonce;
    public final String reporterId;
    public final String externalTmt;
    public final boolean reviqMode;
    public final String returnUrl;
    public final String atid;
    public final String authId;
    public final String hashOriginal;
    /**
     * Only the overlay hash reaches the upload payload; overlayFile itself is not carried over.
     */
    public final String hashOverlay;
    public final File overlayFile;
    public final Double locationLat;
    public final Double locationLng;
    public final Float locationAccuracyM;
    public final Long assetBytes;
    public final Integer imageWidth;
    public final Integer imageHeight;
    /**
     * Stored exactly as given; nothing here computes it from imageWidth and imageHeight.
     */
    public final Double imageAspectRatio;
    public final String mimeType;
    public final String captureFrameMode;
    public final Boolean captureFrameApplied;
    public final Double captureFrameTargetAspect;

    /**
     * Arguments bind by position only, and many neighbouring parameters are Strings, so swapping
     * two of them, for example captureId and captureNonce, still compiles. Callers must keep this
     * exact order.
     */
    public CapturedItem(
            String contentId,
            File file,
            String assetType,
            String capturedAtIso,
            String missionId,
            String sessionId,
            String captureId,
            String captureNonce,
            String reporterId,
            String externalTmt,
            boolean reviqMode,
            String returnUrl,
            String atid,
            String authId,
            String hashOriginal,
            String hashOverlay,
            File overlayFile,
            Double locationLat,
            Double locationLng,
            Float locationAccuracyM,
            Long assetBytes,
            Integer imageWidth,
            Integer imageHeight,
            Double imageAspectRatio,
            String mimeType,
            String captureFrameMode,
            Boolean captureFrameApplied,
            Double captureFrameTargetAspect
    ) {
        this.contentId = contentId;
        this.file = file;
        this.assetType = assetType;
        this.capturedAtIso = capturedAtIso;
        this.missionId = missionId;
        this.sessionId = sessionId;
        this.captureId = captureId;
        this.captureNonce = captureNonce;
        this.reporterId = reporterId;
        this.externalTmt = externalTmt;
        this.reviqMode = reviqMode;
        this.returnUrl = returnUrl;
        this.atid = atid;
        this.authId = authId;
        this.hashOriginal = hashOriginal;
        this.hashOverlay = hashOverlay;
        this.overlayFile = overlayFile;
        this.locationLat = locationLat;
        this.locationLng = locationLng;
        this.locationAccuracyM = locationAccuracyM;
        this.assetBytes = assetBytes;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageAspectRatio = imageAspectRatio;
        this.mimeType = mimeType;
        this.captureFrameMode = captureFrameMode;
        this.captureFrameApplied = captureFrameApplied;
        this.captureFrameTargetAspect = captureFrameTargetAspect;
    }

    /** tmt carries the external tmt the session was started with. */
    public UploadPayload toUploadPayload(long reviqUserIdFallback) {
        // Values go to UploadPayload by position in that constructor's order, which differs from
        // the field order here: captureId comes before assetType. A change to either constructor
        // must be mirrored in this call. reviqUserIdFallback is passed through unchanged as the
        // last argument.
        return new UploadPayload(
                missionId,
                captureId,
                assetType,
                capturedAtIso,
                externalTmt,
                authId,
                hashOriginal,
                hashOverlay,
                locationLat,
                locationLng,
                locationAccuracyM,
                assetBytes,
                imageWidth,
                imageHeight,
                imageAspectRatio,
                mimeType,
                captureFrameMode,
                captureFrameApplied,
                captureFrameTargetAspect,
                reviqUserIdFallback
        );
    }
}

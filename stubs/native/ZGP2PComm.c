/*
 * Stand-in for libZGP2PComm.so, the Wi-Fi (P2P) camera's native SDK that
 * com.zenvonia.p2pComm.nvcP2PComm binds to. That library cannot be had, so this one acts as a
 * plain camera on the same JNI interface, with only the native methods the app calls.
 *
 * The camera: one device whose UID, user and password are the Java system properties
 * zgp2pcomm.device.uid / .user / .password. AddNewP2PDevice connects on a thread of its own and
 * reports connecting, login, authenticating, then online (or offline for another UID, error for
 * wrong credentials) through Callback_OnP2PDeviceStatusChanged. Once video is requested it sends
 * 64x48 H.264 frames (I_PCM macroblocks, 25 fps) through Callback_OnP2PDevRecvVideoData; while a
 * recording runs they go into the MP4 file it was given, which stop closes (moov box) before
 * Callback_OnP2PDevRecordStatusChanged reports it. No network is used.
 *
 * Built by the pom (gcc against the JDK's JNI headers) into target/native/libZGP2PComm.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { STATUS_IDLE = 0, STATUS_CONNECTING = 1, STATUS_LOGIN = 2, STATUS_AUTHENTICATING = 3,
       STATUS_ONLINE = 4, STATUS_OFFLINE = 5, STATUS_ERROR = 6 };
enum { ERROR_NONE = 0, ERROR_DEVICE_NOT_FOUND = 1, ERROR_AUTHENTICATION = 2, ERROR_RECORD_FILE = 3 };
enum { RECORD_IDLE = 0, RECORD_RECORDING = 1 };
enum { MAX_DEVICES = 8, WIDTH = 64, HEIGHT = 48, FPS = 25, STEP_MS = 40 };

typedef struct {
    jlong handle;
    char uid[128], user[128], password[128];
    char deviceUid[128], deviceUser[128], devicePassword[128];
    volatile int status, lastError, media, closing;
    pthread_t connectThread, mediaThread;
    int mediaThreadStarted;
    int frameNo;
    /* recording */
    int recordStatus;
    FILE *file;
    char path[1024];
    long mdatAt;
    uint32_t *sampleSizes;
    int sampleCount, sampleCapacity;
} Device;

static JavaVM *vm;
static jclass bridge;
static jmethodID onStatus, onRecordStatus, onVideoData;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Device *devices[MAX_DEVICES];
static jlong nextHandle = 0x5A470001;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    vm = javaVm;
    return JNI_VERSION_1_6;
}

static void bind(JNIEnv *env, jclass clazz) {
    if (bridge) return;
    bridge = (*env)->NewGlobalRef(env, clazz);
    onStatus = (*env)->GetStaticMethodID(env, bridge, "Callback_OnP2PDeviceStatusChanged", "(JI)V");
    onRecordStatus = (*env)->GetStaticMethodID(env, bridge, "Callback_OnP2PDevRecordStatusChanged", "(JLjava/lang/String;I)V");
    onVideoData = (*env)->GetStaticMethodID(env, bridge, "Callback_OnP2PDevRecvVideoData", "(JIIIIII[B[B[B)V");
}

static JNIEnv *attach(void) {
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    return env;
}

static void clearException(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

static void sleepMs(int ms) {
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
    nanosleep(&t, NULL);
}

static Device *find(jlong handle) {
    for (int i = 0; i < MAX_DEVICES; i++) if (devices[i] && devices[i]->handle == handle) return devices[i];
    return NULL;
}

static void systemProperty(JNIEnv *env, const char *name, char *out, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    out[0] = 0;
    if (value) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static void copyString(JNIEnv *env, jstring value, char *out, size_t size) {
    out[0] = 0;
    if (!value) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void reportStatus(JNIEnv *env, Device *device, int status) {
    device->status = status;
    (*env)->CallStaticVoidMethod(env, bridge, onStatus, device->handle, status);
    clearException(env);
}

/* ---- H.264: one IDR picture of I_PCM macroblocks, Baseline profile ---- */

typedef struct { uint8_t data[8192]; int bits; } BitWriter;

static void putBit(BitWriter *w, int bit) {
    if ((w->bits & 7) == 0) w->data[w->bits >> 3] = 0;
    if (bit) w->data[w->bits >> 3] |= (uint8_t) (0x80 >> (w->bits & 7));
    w->bits++;
}

static void putBits(BitWriter *w, uint32_t value, int count) {
    while (count-- > 0) putBit(w, (value >> count) & 1);
}

static void putUe(BitWriter *w, uint32_t value) {
    int length = 0;
    while ((value + 1) >> (length + 1)) length++;
    putBits(w, 0, length);
    putBits(w, value + 1, length + 1);
}

static void putTrailing(BitWriter *w) {
    putBit(w, 1);
    while (w->bits & 7) putBit(w, 0);
}

/* NAL unit without start code: header byte, then the payload with emulation prevention. */
static int nal(uint8_t header, const BitWriter *w, uint8_t *out) {
    int n = 0, zeros = 0;
    out[n++] = header;
    for (int i = 0; i < w->bits / 8; i++) {
        if (zeros >= 2 && w->data[i] <= 3) { out[n++] = 3; zeros = 0; }
        out[n++] = w->data[i];
        zeros = w->data[i] == 0 ? zeros + 1 : 0;
    }
    return n;
}

static int buildSps(uint8_t *out) {
    BitWriter w = { {0}, 0 };
    putBits(&w, 66, 8);   /* profile_idc: Baseline */
    putBits(&w, 0xC0, 8); /* constraint_set0/1 */
    putBits(&w, 30, 8);   /* level_idc 3.0 */
    putUe(&w, 0);         /* seq_parameter_set_id */
    putUe(&w, 0);         /* log2_max_frame_num_minus4 */
    putUe(&w, 2);         /* pic_order_cnt_type */
    putUe(&w, 1);         /* max_num_ref_frames */
    putBit(&w, 0);        /* gaps_in_frame_num_value_allowed_flag */
    putUe(&w, WIDTH / 16 - 1);
    putUe(&w, HEIGHT / 16 - 1);
    putBit(&w, 1);        /* frame_mbs_only_flag */
    putBit(&w, 1);        /* direct_8x8_inference_flag */
    putBit(&w, 0);        /* frame_cropping_flag */
    putBit(&w, 0);        /* vui_parameters_present_flag */
    putTrailing(&w);
    return nal(0x67, &w, out);
}

static int buildPps(uint8_t *out) {
    BitWriter w = { {0}, 0 };
    putUe(&w, 0); putUe(&w, 0); /* pic / seq parameter set ids */
    putBit(&w, 0);              /* CAVLC */
    putBit(&w, 0);
    putUe(&w, 0);               /* num_slice_groups_minus1 */
    putUe(&w, 0); putUe(&w, 0); /* num_ref_idx_l0/l1_default_active_minus1 */
    putBit(&w, 0); putBits(&w, 0, 2);
    putUe(&w, 0); putUe(&w, 0); putUe(&w, 0); /* pic_init_qp/qs_minus26, chroma_qp_index_offset (se 0) */
    putBit(&w, 0); putBit(&w, 0); putBit(&w, 0);
    putTrailing(&w);
    return nal(0x68, &w, out);
}

/* The picture: a grey ramp that moves two pixels a frame. Samples stay in 16..235. */
static int buildFrame(int frameNo, uint8_t *out) {
    BitWriter w = { {0}, 0 };
    putUe(&w, 0);            /* first_mb_in_slice */
    putUe(&w, 7);            /* slice_type: I, all slices */
    putUe(&w, 0);            /* pic_parameter_set_id */
    putBits(&w, 0, 4);       /* frame_num */
    putUe(&w, frameNo & 1);  /* idr_pic_id: consecutive IDR pictures differ */
    putBit(&w, 0); putBit(&w, 0); /* dec_ref_pic_marking */
    putUe(&w, 0);            /* slice_qp_delta (se 0) */
    for (int mby = 0; mby < HEIGHT / 16; mby++) {
        for (int mbx = 0; mbx < WIDTH / 16; mbx++) {
            putUe(&w, 25);   /* mb_type I_PCM */
            while (w.bits & 7) putBit(&w, 0);
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++)
                    putBits(&w, 16 + ((mbx * 16 + x + frameNo * 2) % WIDTH) * 3, 8);
            for (int i = 0; i < 128; i++) putBits(&w, 128, 8);
        }
    }
    putTrailing(&w);
    return nal(0x65, &w, out);
}

/* ---- MP4: ftyp, mdat written as frames come, moov appended on stop ---- */

typedef struct { uint8_t *data; size_t length, capacity; } Buffer;

static void put(Buffer *b, const void *bytes, size_t n) {
    if (b->length + n > b->capacity) {
        b->capacity = (b->length + n) * 2;
        b->data = realloc(b->data, b->capacity);
    }
    memcpy(b->data + b->length, bytes, n);
    b->length += n;
}
static void put8(Buffer *b, uint32_t v) { uint8_t x = (uint8_t) v; put(b, &x, 1); }
static void put16(Buffer *b, uint32_t v) { put8(b, v >> 8); put8(b, v); }
static void put32(Buffer *b, uint32_t v) { put16(b, v >> 16); put16(b, v); }
static void putZeros(Buffer *b, int n) { while (n-- > 0) put8(b, 0); }
static size_t boxOpen(Buffer *b, const char *type) { size_t at = b->length; put32(b, 0); put(b, type, 4); return at; }
static void boxClose(Buffer *b, size_t at) {
    uint32_t n = (uint32_t) (b->length - at);
    b->data[at] = n >> 24; b->data[at + 1] = n >> 16; b->data[at + 2] = n >> 8; b->data[at + 3] = n;
}
static void putMatrix(Buffer *b) {
    put32(b, 0x10000); put32(b, 0); put32(b, 0); put32(b, 0); put32(b, 0x10000);
    put32(b, 0); put32(b, 0); put32(b, 0); put32(b, 0x40000000);
}

static int recordOpen(Device *device) {
    device->file = fopen(device->path, "wb");
    if (!device->file) return -1;
    Buffer b = { 0 };
    size_t ftyp = boxOpen(&b, "ftyp");
    put(&b, "isom", 4); put32(&b, 512); put(&b, "isomiso2avc1mp41", 16);
    boxClose(&b, ftyp);
    device->mdatAt = (long) b.length;
    put32(&b, 8); put(&b, "mdat", 4);
    fwrite(b.data, 1, b.length, device->file);
    free(b.data);
    device->sampleCount = 0;
    return 0;
}

static void recordFrame(Device *device, const uint8_t *nalUnit, int length) {
    if (device->sampleCount == device->sampleCapacity) {
        device->sampleCapacity = device->sampleCapacity ? device->sampleCapacity * 2 : 64;
        device->sampleSizes = realloc(device->sampleSizes, device->sampleCapacity * sizeof(uint32_t));
    }
    uint8_t prefix[4] = { length >> 24, length >> 16, length >> 8, length };
    fwrite(prefix, 1, 4, device->file);
    fwrite(nalUnit, 1, length, device->file);
    device->sampleSizes[device->sampleCount++] = (uint32_t) length + 4;
}

static void recordClose(Device *device) {
    uint8_t sps[64], pps[64];
    int spsLength = buildSps(sps), ppsLength = buildPps(pps);
    uint32_t n = (uint32_t) device->sampleCount, mdatBytes = 8;
    for (uint32_t i = 0; i < n; i++) mdatBytes += device->sampleSizes[i];
    uint32_t durationMs = n * 1000 / FPS;

    Buffer b = { 0 };
    size_t moov = boxOpen(&b, "moov");
    size_t mvhd = boxOpen(&b, "mvhd");
    put32(&b, 0); put32(&b, 0); put32(&b, 0); put32(&b, 1000); put32(&b, durationMs);
    put32(&b, 0x10000); put16(&b, 0x100); putZeros(&b, 10); putMatrix(&b); putZeros(&b, 24); put32(&b, 2);
    boxClose(&b, mvhd);
    size_t trak = boxOpen(&b, "trak");
    size_t tkhd = boxOpen(&b, "tkhd");
    put32(&b, 3); put32(&b, 0); put32(&b, 0); put32(&b, 1); put32(&b, 0); put32(&b, durationMs);
    putZeros(&b, 8); put16(&b, 0); put16(&b, 0); put16(&b, 0); put16(&b, 0); putMatrix(&b);
    put32(&b, WIDTH << 16); put32(&b, HEIGHT << 16);
    boxClose(&b, tkhd);
    size_t mdia = boxOpen(&b, "mdia");
    size_t mdhd = boxOpen(&b, "mdhd");
    put32(&b, 0); put32(&b, 0); put32(&b, 0); put32(&b, FPS); put32(&b, n); put16(&b, 0x55C4); put16(&b, 0);
    boxClose(&b, mdhd);
    size_t hdlr = boxOpen(&b, "hdlr");
    put32(&b, 0); put32(&b, 0); put(&b, "vide", 4); putZeros(&b, 12); put(&b, "VideoHandler", 13);
    boxClose(&b, hdlr);
    size_t minf = boxOpen(&b, "minf");
    size_t vmhd = boxOpen(&b, "vmhd");
    put32(&b, 1); putZeros(&b, 8);
    boxClose(&b, vmhd);
    size_t dinf = boxOpen(&b, "dinf");
    size_t dref = boxOpen(&b, "dref");
    put32(&b, 0); put32(&b, 1); put32(&b, 12); put(&b, "url ", 4); put32(&b, 1);
    boxClose(&b, dref);
    boxClose(&b, dinf);
    size_t stbl = boxOpen(&b, "stbl");
    size_t stsd = boxOpen(&b, "stsd");
    put32(&b, 0); put32(&b, 1);
    size_t avc1 = boxOpen(&b, "avc1");
    putZeros(&b, 6); put16(&b, 1); putZeros(&b, 16); put16(&b, WIDTH); put16(&b, HEIGHT);
    put32(&b, 0x480000); put32(&b, 0x480000); put32(&b, 0); put16(&b, 1); putZeros(&b, 32); put16(&b, 0x18); put16(&b, 0xFFFF);
    size_t avcC = boxOpen(&b, "avcC");
    put8(&b, 1); put8(&b, sps[1]); put8(&b, sps[2]); put8(&b, sps[3]); put8(&b, 0xFF);
    put8(&b, 0xE1); put16(&b, spsLength); put(&b, sps, spsLength);
    put8(&b, 1); put16(&b, ppsLength); put(&b, pps, ppsLength);
    boxClose(&b, avcC);
    boxClose(&b, avc1);
    boxClose(&b, stsd);
    size_t stts = boxOpen(&b, "stts");
    put32(&b, 0); put32(&b, 1); put32(&b, n); put32(&b, 1);
    boxClose(&b, stts);
    size_t stsc = boxOpen(&b, "stsc");
    put32(&b, 0); put32(&b, 1); put32(&b, 1); put32(&b, n); put32(&b, 1);
    boxClose(&b, stsc);
    size_t stsz = boxOpen(&b, "stsz");
    put32(&b, 0); put32(&b, 0); put32(&b, n);
    for (uint32_t i = 0; i < n; i++) put32(&b, device->sampleSizes[i]);
    boxClose(&b, stsz);
    size_t stco = boxOpen(&b, "stco");
    put32(&b, 0); put32(&b, 1); put32(&b, (uint32_t) device->mdatAt + 8);
    boxClose(&b, stco);
    boxClose(&b, stbl);
    boxClose(&b, minf);
    boxClose(&b, mdia);
    boxClose(&b, trak);
    boxClose(&b, moov);
    fwrite(b.data, 1, b.length, device->file);
    free(b.data);

    uint8_t size[4] = { mdatBytes >> 24, mdatBytes >> 16, mdatBytes >> 8, mdatBytes };
    fseek(device->file, device->mdatAt, SEEK_SET);
    fwrite(size, 1, 4, device->file);
    fclose(device->file);
    device->file = NULL;
}

/* ---- device threads ---- */

static void *connectRun(void *arg) {
    Device *device = arg;
    JNIEnv *env = attach();
    reportStatus(env, device, STATUS_CONNECTING);
    sleepMs(STEP_MS);
    if (device->closing) goto done;
    if (device->deviceUid[0] == 0 || strcmp(device->uid, device->deviceUid) != 0) {
        device->lastError = ERROR_DEVICE_NOT_FOUND;
        reportStatus(env, device, STATUS_OFFLINE);
        goto done;
    }
    reportStatus(env, device, STATUS_LOGIN);
    sleepMs(STEP_MS);
    if (device->closing) goto done;
    reportStatus(env, device, STATUS_AUTHENTICATING);
    sleepMs(STEP_MS);
    if (device->closing) goto done;
    if (strcmp(device->user, device->deviceUser) != 0 || strcmp(device->password, device->devicePassword) != 0) {
        device->lastError = ERROR_AUTHENTICATION;
        reportStatus(env, device, STATUS_ERROR);
        goto done;
    }
    reportStatus(env, device, STATUS_ONLINE);
done:
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void *mediaRun(void *arg) {
    Device *device = arg;
    JNIEnv *env = attach();
    uint8_t frame[8192];
    while (device->media && !device->closing) {
        pthread_mutex_lock(&lock);
        int length = buildFrame(device->frameNo, frame);
        int timestamp = device->frameNo * STEP_MS;
        device->frameNo++;
        if (device->recordStatus == RECORD_RECORDING) recordFrame(device, frame, length);
        pthread_mutex_unlock(&lock);
        jbyteArray data = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, data, 0, length, (const jbyte *) frame);
        (*env)->CallStaticVoidMethod(env, bridge, onVideoData, device->handle, 0, FPS, 0, 0, length, timestamp, data, NULL, NULL);
        clearException(env);
        (*env)->DeleteLocalRef(env, data);
        sleepMs(STEP_MS);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void stopMedia(Device *device) {
    device->media = 0;
    if (device->mediaThreadStarted) pthread_join(device->mediaThread, NULL);
    device->mediaThreadStarted = 0;
}

/* ---- nvcP2PComm's native methods ---- */

#define BRIDGE(name) Java_com_zenvonia_p2pComm_nvcP2PComm_##name

JNIEXPORT jint JNICALL BRIDGE(InitP2PServer)(JNIEnv *env, jclass clazz, jstring licenseInfo, jstring authToken,
                                             jstring sehServer, jstring authInfo, jshort port, jint localIpAddress) {
    bind(env, clazz);
    return 0;
}

JNIEXPORT jlong JNICALL BRIDGE(setP2PDevParam)(JNIEnv *env, jclass clazz, jlong deviceParam, jlong paramType, jlong value) {
    return 0;
}

JNIEXPORT jint JNICALL BRIDGE(setH264DecoderMode)(JNIEnv *env, jclass clazz, jint mode) {
    return 0;
}

JNIEXPORT jint JNICALL BRIDGE(StartSehP2PDeviceStatus)(JNIEnv *env, jclass clazz) {
    return 0;
}

JNIEXPORT jlong JNICALL BRIDGE(AddNewP2PDevice)(JNIEnv *env, jclass clazz, jstring uid, jstring user, jstring password) {
    bind(env, clazz);
    pthread_mutex_lock(&lock);
    int slot = -1;
    for (int i = 0; i < MAX_DEVICES && slot < 0; i++) if (!devices[i]) slot = i;
    if (slot < 0) { pthread_mutex_unlock(&lock); return 0; }
    Device *device = calloc(1, sizeof(Device));
    device->handle = nextHandle++;
    devices[slot] = device;
    pthread_mutex_unlock(&lock);
    copyString(env, uid, device->uid, sizeof device->uid);
    copyString(env, user, device->user, sizeof device->user);
    copyString(env, password, device->password, sizeof device->password);
    systemProperty(env, "zgp2pcomm.device.uid", device->deviceUid, sizeof device->deviceUid);
    systemProperty(env, "zgp2pcomm.device.user", device->deviceUser, sizeof device->deviceUser);
    systemProperty(env, "zgp2pcomm.device.password", device->devicePassword, sizeof device->devicePassword);
    device->status = STATUS_CONNECTING;
    pthread_create(&device->connectThread, NULL, connectRun, device);
    return device->handle;
}

JNIEXPORT jint JNICALL BRIDGE(getP2PDeviceStatus)(JNIEnv *env, jclass clazz, jlong handle) {
    Device *device = find(handle);
    return device ? device->status : STATUS_IDLE;
}

JNIEXPORT jint JNICALL BRIDGE(getP2PDeviceLastError)(JNIEnv *env, jclass clazz, jlong handle) {
    Device *device = find(handle);
    return device ? device->lastError : ERROR_NONE;
}

JNIEXPORT jint JNICALL BRIDGE(reqP2PDeviceAVMedia)(JNIEnv *env, jclass clazz, jlong handle, jint streamCount) {
    Device *device = find(handle);
    if (!device || device->status != STATUS_ONLINE) return -1;
    if (device->media) return 0;
    device->media = 1;
    device->mediaThreadStarted = pthread_create(&device->mediaThread, NULL, mediaRun, device) == 0;
    return device->mediaThreadStarted ? 0 : -1;
}

JNIEXPORT jint JNICALL BRIDGE(StopP2PDeviceAVMedia)(JNIEnv *env, jclass clazz, jlong handle) {
    Device *device = find(handle);
    if (!device) return -1;
    stopMedia(device);
    return 0;
}

JNIEXPORT jint JNICALL BRIDGE(recordP2PDeviceStartWithType)(JNIEnv *env, jclass clazz, jlong handle, jstring fileName,
                                                            jint bFullName, jint recordType) {
    Device *device = find(handle);
    if (!device || device->status != STATUS_ONLINE || !device->media) return -1;
    pthread_mutex_lock(&lock);
    int result = -2;
    if (device->recordStatus != RECORD_RECORDING) {
        copyString(env, fileName, device->path, sizeof device->path);
        if (recordOpen(device) == 0) {
            uint8_t frame[8192];
            /* The recording starts with the picture the camera shows now, then takes every new frame. */
            recordFrame(device, frame, buildFrame(device->frameNo, frame));
            device->recordStatus = RECORD_RECORDING;
            result = 0;
        } else {
            device->lastError = ERROR_RECORD_FILE;
            result = -3;
        }
    }
    pthread_mutex_unlock(&lock);
    if (result == 0) {
        (*env)->CallStaticVoidMethod(env, bridge, onRecordStatus, handle, fileName, RECORD_RECORDING);
        clearException(env);
    }
    return result;
}

JNIEXPORT jint JNICALL BRIDGE(recordP2PDeviceStop)(JNIEnv *env, jclass clazz, jlong handle) {
    Device *device = find(handle);
    if (!device) return -1;
    pthread_mutex_lock(&lock);
    int wasRecording = device->recordStatus == RECORD_RECORDING;
    if (wasRecording) {
        recordClose(device);
        device->recordStatus = RECORD_IDLE;
    }
    pthread_mutex_unlock(&lock);
    if (!wasRecording) return -2;
    jstring path = (*env)->NewStringUTF(env, device->path);
    (*env)->CallStaticVoidMethod(env, bridge, onRecordStatus, handle, path, RECORD_IDLE);
    clearException(env);
    return 0;
}

JNIEXPORT jint JNICALL BRIDGE(getRecordStatus)(JNIEnv *env, jclass clazz, jlong handle) {
    Device *device = find(handle);
    return device ? device->recordStatus : RECORD_IDLE;
}

JNIEXPORT jint JNICALL BRIDGE(closeDeviceConnection)(JNIEnv *env, jclass clazz, jlong handle) {
    pthread_mutex_lock(&lock);
    Device *device = NULL;
    for (int i = 0; i < MAX_DEVICES; i++) if (devices[i] && devices[i]->handle == handle) { device = devices[i]; devices[i] = NULL; }
    pthread_mutex_unlock(&lock);
    if (!device) return -1;
    device->closing = 1;
    pthread_join(device->connectThread, NULL);
    stopMedia(device);
    if (device->file) recordClose(device);
    free(device->sampleSizes);
    free(device);
    return 0;
}

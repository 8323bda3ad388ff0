/*
 * Stand-in for the native engine libulitka.so behind UlitkaNative; the real AmneziaWG engine is
 * not rebuilt. It makes real X25519 key pairs (OpenSSL's libcrypto), counts the rules it is given,
 * keeps the filter flags, and relays packets between the TUN descriptor and a UDP socket to the
 * endpoint: each packet from TUN goes out behind a 4-byte header (type 4); at start a handshake
 * message (type 1, with the public key) goes out. Whatever the peer answers counts as its last
 * handshake, and the payload of a type-4 answer is written back to TUN. No encryption, no filtering.
 */
#include <jni.h>
#include <openssl/evp.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define JNI(name) Java_shop_linkstre_ulitka_vpn_UlitkaNative_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t relay_thread;
static int tun_fd = -1, sock_fd = -1, sock_family = 0;
static volatile int running = 0, thread_started = 0;
static long long rx_bytes = 0, tx_bytes = 0, last_handshake = 0;
static int rule_count = 0, filter_ads = 0, filter_video_ads = 0;

static void b64(const unsigned char *in, int len, char *out) {
    EVP_EncodeBlock((unsigned char *) out, in, len);
}

/* Decodes base64 of exactly 32 bytes into out; 0 when it is not that. */
static int b64_key(const char *in, unsigned char *out) {
    unsigned char buf[64];
    size_t n = strlen(in);
    if (n != 44 || in[43] != '=') return 0;
    if (EVP_DecodeBlock(buf, (const unsigned char *) in, (int) n) != 33) return 0;
    memcpy(out, buf, 32);
    return 1;
}

/* The string value of "key" in a flat JSON object, or 0 when it has none. */
static int json_string(const char *json, const char *key, char *out, size_t size) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\":\"", key);
    const char *p = strstr(json, pattern);
    if (!p) return 0;
    p += strlen(pattern);
    size_t i = 0;
    while (*p && *p != '"' && i + 1 < size) {
        if (*p == '\\' && p[1]) p++;
        out[i++] = *p++;
    }
    out[i] = 0;
    return *p == '"';
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

JNIEXPORT jstring JNICALL JNI(generateKeypair)(JNIEnv *env, jclass cls) {
    EVP_PKEY *key = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(EVP_PKEY_X25519, NULL);
    unsigned char priv[32], pub[32];
    size_t priv_len = 32, pub_len = 32;
    int ok = ctx && EVP_PKEY_keygen_init(ctx) > 0 && EVP_PKEY_keygen(ctx, &key) > 0 &&
             EVP_PKEY_get_raw_private_key(key, priv, &priv_len) > 0 &&
             EVP_PKEY_get_raw_public_key(key, pub, &pub_len) > 0;
    EVP_PKEY_free(key);
    EVP_PKEY_CTX_free(ctx);
    if (!ok) return str(env, "{\"error\":\"keygen failed\"}");
    char priv64[48], pub64[48], json[160];
    b64(priv, 32, priv64);
    b64(pub, 32, pub64);
    snprintf(json, sizeof json, "{\"private_key\":\"%s\",\"public_key\":\"%s\"}", priv64, pub64);
    return str(env, json);
}

/* Counts the strings that stand in the rules' lists. */
JNIEXPORT jint JNICALL JNI(loadRules)(JNIEnv *env, jclass cls, jstring rules) {
    const char *s = (*env)->GetStringUTFChars(env, rules, NULL);
    int depth = 0, in_string = 0, count = 0;
    for (const char *p = s; *p; p++) {
        if (in_string) {
            if (*p == '\\' && p[1]) p++;
            else if (*p == '"') in_string = 0;
        } else if (*p == '"') {
            in_string = 1;
            if (depth > 0) count++;
        } else if (*p == '[') depth++;
        else if (*p == ']') depth--;
    }
    (*env)->ReleaseStringUTFChars(env, rules, s);
    pthread_mutex_lock(&lock);
    rule_count = count;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT void JNICALL JNI(setFilters)(JNIEnv *env, jclass cls, jboolean ads, jboolean video_ads) {
    pthread_mutex_lock(&lock);
    filter_ads = ads;
    filter_video_ads = video_ads;
    pthread_mutex_unlock(&lock);
}

static void *relay(void *arg) {
    unsigned char buf[4 + 65536];
    struct pollfd fds[2] = {{tun_fd, POLLIN, 0}, {sock_fd, POLLIN, 0}};
    while (running) {
        if (poll(fds, 2, 200) <= 0) continue;
        if (fds[0].revents & (POLLERR | POLLHUP | POLLNVAL)) break;
        if (fds[0].revents & POLLIN) {
            ssize_t n = read(tun_fd, buf + 4, sizeof buf - 4);
            if (n == 0 || (n < 0 && errno != EAGAIN && errno != EINTR)) break;
            if (n > 0) {
                memcpy(buf, "\4\0\0\0", 4);
                if (send(sock_fd, buf, n + 4, 0) > 0) __atomic_add_fetch(&tx_bytes, n + 4, __ATOMIC_RELAXED);
            }
        }
        if (fds[1].revents & POLLIN) {
            ssize_t n = recv(sock_fd, buf, sizeof buf, 0);
            if (n > 0) {
                __atomic_add_fetch(&rx_bytes, n, __ATOMIC_RELAXED);
                last_handshake = time(NULL);
                if (n > 4 && buf[0] == 4) (void) !write(tun_fd, buf + 4, n - 4);
            }
        }
    }
    running = 0;
    return NULL;
}

static void stop_locked(void) {
    running = 0;
    if (thread_started) pthread_join(relay_thread, NULL);
    thread_started = 0;
    if (sock_fd >= 0) close(sock_fd);
    if (tun_fd >= 0) close(tun_fd);
    sock_fd = tun_fd = -1;
    sock_family = 0;
}

JNIEXPORT jstring JNICALL JNI(startTunnel)(JNIEnv *env, jclass cls, jint fd, jstring config) {
    const char *json = (*env)->GetStringUTFChars(env, config, NULL);
    char priv64[128], server64[128], endpoint[300], host[300], port[16];
    unsigned char priv[32], server[32];
    const char *err = NULL;
    if (!json_string(json, "private_key", priv64, sizeof priv64) || !b64_key(priv64, priv))
        err = "Неверный private_key";
    else if (!json_string(json, "server_public_key", server64, sizeof server64) || !b64_key(server64, server))
        err = "Неверный server_public_key";
    else if (!json_string(json, "endpoint", endpoint, sizeof endpoint) || !strrchr(endpoint, ':'))
        err = "Неверный endpoint";
    else if (!strstr(json, "\"awg\":{"))
        err = "Нет параметров awg";
    (*env)->ReleaseStringUTFChars(env, config, json);
    if (err) return str(env, err);

    /* "host:port" or "[v6]:port" */
    char *colon = strrchr(endpoint, ':');
    snprintf(port, sizeof port, "%s", colon + 1);
    *colon = 0;
    char *h = endpoint;
    if (*h == '[' && colon[-1] == ']') { h++; colon[-1] = 0; }
    snprintf(host, sizeof host, "%s", h);

    struct addrinfo hints = {0}, *ai = NULL;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, port, &hints, &ai) != 0 || !ai) return str(env, "Не удалось разрешить endpoint");
    int s = socket(ai->ai_family, SOCK_DGRAM, 0);
    if (s < 0 || connect(s, ai->ai_addr, ai->ai_addrlen) < 0) {
        if (s >= 0) close(s);
        freeaddrinfo(ai);
        return str(env, "Не удалось открыть UDP-сокет");
    }
    int family = ai->ai_family;
    freeaddrinfo(ai);

    pthread_mutex_lock(&lock);
    stop_locked();
    tun_fd = fd;
    sock_fd = s;
    sock_family = family;
    rx_bytes = tx_bytes = last_handshake = 0;
    /* Handshake: type 1 and the public key of the private one. */
    unsigned char hello[36] = {1, 0, 0, 0};
    size_t pub_len = 32;
    EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, 32);
    if (key) EVP_PKEY_get_raw_public_key(key, hello + 4, &pub_len);
    EVP_PKEY_free(key);
    if (send(s, hello, sizeof hello, 0) > 0) tx_bytes += sizeof hello;
    running = 1;
    thread_started = pthread_create(&relay_thread, NULL, relay, NULL) == 0;
    if (!thread_started) running = 0;
    pthread_mutex_unlock(&lock);
    return str(env, thread_started ? "" : "Не удалось запустить движок");
}

JNIEXPORT void JNICALL JNI(stopTunnel)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    stop_locked();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL JNI(getSocketV4)(JNIEnv *env, jclass cls) {
    return sock_family == AF_INET ? sock_fd : -1;
}

JNIEXPORT jint JNICALL JNI(getSocketV6)(JNIEnv *env, jclass cls) {
    return sock_family == AF_INET6 ? sock_fd : -1;
}

JNIEXPORT jstring JNICALL JNI(getStats)(JNIEnv *env, jclass cls) {
    char json[256];
    snprintf(json, sizeof json,
             "{\"running\":%s,\"rx_bytes\":%lld,\"tx_bytes\":%lld,\"last_handshake\":%lld,\"rules\":%d}",
             running ? "true" : "false", __atomic_load_n(&rx_bytes, __ATOMIC_RELAXED),
             __atomic_load_n(&tx_bytes, __ATOMIC_RELAXED), last_handshake, rule_count);
    return str(env, json);
}

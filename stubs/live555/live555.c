/*
 * Stand-in for the native RTSP client library the app ships (loaded as "live555").
 * A small RTSP client: OPTIONS, DESCRIBE, SETUP (RTP over the RTSP TCP connection,
 * interleaved channels 0-1) and PLAY, then RTP H.264 depacketising (single NAL units,
 * STAP-A, FU-A). Every NAL unit goes to the Java object's RespVideoDate(byte[], w, h, len)
 * with a four-byte start code; RespPlaySuccess once PLAY is answered, RespPlayFail when
 * the connection or the protocol fails. Serves com.brasario.ctl.liveRtsp and TQLiveHApi.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define FRAME_W 848
#define FRAME_H 480
#define TIMEOUT_S 5

static volatile int g_stop = 0;
static int g_sock = -1;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
	int fd;
	unsigned char buf[8192];
	int pos, len;
} reader;

static int rd_byte(reader *r)
{
	if (r->pos == r->len) {
		ssize_t n = recv(r->fd, r->buf, sizeof(r->buf), 0);
		if (n <= 0)
			return -1;
		r->pos = 0;
		r->len = (int)n;
	}
	return r->buf[r->pos++];
}

static int rd_n(reader *r, unsigned char *dst, int n)
{
	for (int i = 0; i < n; i++) {
		int c = rd_byte(r);
		if (c < 0)
			return -1;
		dst[i] = (unsigned char)c;
	}
	return 0;
}

/* Reads one line without its CR LF; -1 on a closed or silent connection. */
static int rd_line(reader *r, char *line, int max)
{
	int n = 0, c;
	while ((c = rd_byte(r)) >= 0 && c != '\n')
		if (c != '\r' && n < max - 1)
			line[n++] = (char)c;
	line[n] = 0;
	return c < 0 ? -1 : n;
}

/* Reads an RTSP response: returns its status code and fills session and body (both may be NULL). */
static int rd_response(reader *r, char *session, int smax, char *body, int bmax)
{
	char line[1024];
	int status = -1, clen = 0;
	if (rd_line(r, line, sizeof(line)) < 0 || sscanf(line, "RTSP/1.0 %d", &status) != 1)
		return -1;
	while (rd_line(r, line, sizeof(line)) > 0) {
		if (strncasecmp(line, "Content-Length:", 15) == 0)
			clen = atoi(line + 15);
		else if (session && strncasecmp(line, "Session:", 8) == 0) {
			const char *s = line + 8;
			while (*s == ' ')
				s++;
			snprintf(session, smax, "%.*s", (int)strcspn(s, "; "), s);
		}
	}
	for (int i = 0; i < clen; i++) {
		int c = rd_byte(r);
		if (c < 0)
			return -1;
		if (body && i < bmax - 1)
			body[i] = (char)c;
	}
	if (body)
		body[clen < bmax ? clen : bmax - 1] = 0;
	return status;
}

static int request(reader *r, int *cseq, const char *method, const char *url, const char *extra,
		char *session, int smax, char *body, int bmax)
{
	char req[2048];
	int n = snprintf(req, sizeof(req), "%s %s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: live555-stub\r\n%s\r\n",
			method, url, ++*cseq, extra);
	if (n >= (int)sizeof(req) || send(r->fd, req, n, MSG_NOSIGNAL) != n)
		return -1;
	return rd_response(r, session, smax, body, bmax);
}

/* Splits rtsp://host[:port]/path; port 554 when absent. */
static int parse_url(const char *url, char *host, int hmax, char *port, int pmax)
{
	if (strncasecmp(url, "rtsp://", 7) != 0)
		return -1;
	const char *h = url + 7, *end = h + strcspn(h, ":/");
	if (end == h || end - h >= hmax)
		return -1;
	snprintf(host, hmax, "%.*s", (int)(end - h), h);
	if (*end == ':')
		snprintf(port, pmax, "%.*s", (int)strcspn(end + 1, "/"), end + 1);
	else
		snprintf(port, pmax, "554");
	return port[0] ? 0 : -1;
}

static int open_socket(const char *host, const char *port)
{
	struct addrinfo hints, *res, *ai;
	struct timeval tv = { TIMEOUT_S, 0 };
	int fd = -1;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) != 0)
		return -1;
	for (ai = res; ai; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		/* On Linux the send timeout also bounds connect(). */
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
		pthread_mutex_lock(&g_lock);
		g_sock = fd;
		pthread_mutex_unlock(&g_lock);
		if (!g_stop && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		pthread_mutex_lock(&g_lock);
		g_sock = -1;
		close(fd);
		pthread_mutex_unlock(&g_lock);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

/* Track URL from the SDP's video a=control, relative to base. */
static void track_url(const char *sdp, const char *base, char *out, int max)
{
	const char *m = strstr(sdp, "m=video"), *c = m ? strstr(m, "a=control:") : NULL;
	if (!c) {
		snprintf(out, max, "%s", base);
		return;
	}
	c += 10;
	int n = (int)strcspn(c, "\r\n");
	if (strncasecmp(c, "rtsp://", 7) == 0)
		snprintf(out, max, "%.*s", n, c);
	else if (n == 1 && *c == '*')
		snprintf(out, max, "%s", base);
	else
		snprintf(out, max, "%s%s%.*s", base, base[strlen(base) - 1] == '/' ? "" : "/", n, c);
}

typedef struct {
	JNIEnv *env;
	jobject thiz;
	jmethodID onNal;
	unsigned char *nal;
	int len, cap, inFu;
} sink;

/* Appends n bytes to the NAL unit being collected; begin starts a new one with a start code. */
static int nal_add(sink *s, const unsigned char *p, int n, int begin)
{
	if (begin)
		s->len = 0;
	if (s->len + n + 4 > s->cap) {
		unsigned char *q = realloc(s->nal, s->len + n + 4 + 65536);
		if (!q)
			return -1;
		s->nal = q;
		s->cap = s->len + n + 4 + 65536;
	}
	if (begin) {
		memcpy(s->nal, "\0\0\0\1", 4);
		s->len = 4;
	}
	memcpy(s->nal + s->len, p, n);
	s->len += n;
	return 0;
}

/* Hands the collected NAL unit to Java; -1 when Java threw. */
static int nal_emit(sink *s)
{
	JNIEnv *env = s->env;
	jbyteArray arr = (*env)->NewByteArray(env, s->len);
	if (!arr)
		return -1;
	(*env)->SetByteArrayRegion(env, arr, 0, s->len, (const jbyte *)s->nal);
	(*env)->CallVoidMethod(env, s->thiz, s->onNal, arr, FRAME_W, FRAME_H, s->len);
	(*env)->DeleteLocalRef(env, arr);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int single(sink *s, const unsigned char *p, int n)
{
	if (n < 1)
		return 0;
	return nal_add(s, p, n, 1) < 0 ? -1 : nal_emit(s);
}

/* One RTP packet's H.264 payload (RFC 6184). */
static int depacketise(sink *s, const unsigned char *p, int n, int lost)
{
	if (n < 1)
		return 0;
	int type = p[0] & 0x1F;
	if (lost)
		s->inFu = 0;
	if (type >= 1 && type <= 23)
		return single(s, p, n);
	if (type == 24) {
		for (int i = 1; i + 2 <= n;) {
			int sz = (p[i] << 8) | p[i + 1];
			i += 2;
			if (i + sz > n || single(s, p + i, sz) < 0)
				return i + sz > n ? 0 : -1;
			i += sz;
		}
		return 0;
	}
	if (type == 28 && n >= 2) {
		if (p[1] & 0x80) {
			unsigned char hdr = (p[0] & 0xE0) | (p[1] & 0x1F);
			if (nal_add(s, &hdr, 1, 1) < 0)
				return -1;
			s->inFu = 1;
		}
		if (!s->inFu)
			return 0;
		if (nal_add(s, p + 2, n - 2, 0) < 0)
			return -1;
		if (p[1] & 0x40) {
			s->inFu = 0;
			return nal_emit(s);
		}
	}
	return 0;
}

static void callback(JNIEnv *env, jobject thiz, const char *name, int result)
{
	if ((*env)->ExceptionCheck(env))
		return;
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, "(I)V");
	if (mid)
		(*env)->CallVoidMethod(env, thiz, mid, result);
	(*env)->DeleteLocalRef(env, cls);
}

static jint start_video(JNIEnv *env, jobject thiz, jbyteArray jurl)
{
	char url[1024], host[256], port[16], session[128] = "", extra[256], track[1200], sdp[8192];
	unsigned char *pkt = malloc(65536);
	sink s = { env, thiz, NULL, NULL, 0, 0, 0 };
	reader r;
	int cseq = 0, rc = -2, n = jurl ? (*env)->GetArrayLength(env, jurl) : 0;

	g_stop = 0;
	if (!pkt || n <= 0 || n >= (int)sizeof(url)) {
		free(pkt);
		callback(env, thiz, "RespPlayFail", -1);
		return -1;
	}
	(*env)->GetByteArrayRegion(env, jurl, 0, n, (jbyte *)url);
	url[n] = 0;
	jclass cls = (*env)->GetObjectClass(env, thiz);
	s.onNal = (*env)->GetMethodID(env, cls, "RespVideoDate", "([BIII)V");
	(*env)->DeleteLocalRef(env, cls);
	if (!s.onNal) {
		free(pkt);
		return -1;
	}
	r.pos = r.len = 0;
	r.fd = parse_url(url, host, sizeof(host), port, sizeof(port)) < 0 ? -1 : open_socket(host, port);
	if (r.fd < 0) {
		rc = -1;
		goto done;
	}
	if (request(&r, &cseq, "OPTIONS", url, "", NULL, 0, NULL, 0) != 200
			|| request(&r, &cseq, "DESCRIBE", url, "Accept: application/sdp\r\n", NULL, 0, sdp, sizeof(sdp)) != 200)
		goto done;
	track_url(sdp, url, track, sizeof(track));
	if (request(&r, &cseq, "SETUP", track, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n",
			session, sizeof(session), NULL, 0) != 200 || !session[0])
		goto done;
	snprintf(extra, sizeof(extra), "Session: %s\r\nRange: npt=0.000-\r\n", session);
	if (request(&r, &cseq, "PLAY", url, extra, NULL, 0, NULL, 0) != 200)
		goto done;
	callback(env, thiz, "RespPlaySuccess", 0);
	rc = -3;
	for (int seq = -1; !g_stop && !(*env)->ExceptionCheck(env);) {
		int c = rd_byte(&r);
		if (c < 0)
			break;
		if (c != '$') { /* an RTSP message between packets: skip its head */
			char line[1024];
			while (rd_line(&r, line, sizeof(line)) > 0)
				;
			continue;
		}
		unsigned char h[3];
		if (rd_n(&r, h, 3) < 0)
			break;
		int len = (h[1] << 8) | h[2];
		if (rd_n(&r, pkt, len) < 0)
			break;
		if (h[0] != 0 || len < 12 || (pkt[0] >> 6) != 2)
			continue; /* RTCP or not RTP */
		int off = 12 + 4 * (pkt[0] & 0x0F), end = len, num = (pkt[2] << 8) | pkt[3];
		if ((pkt[0] & 0x10) && off + 4 <= len)
			off += 4 + 4 * ((pkt[off + 2] << 8) | pkt[off + 3]);
		if ((pkt[0] & 0x20) && len > 12)
			end -= pkt[len - 1];
		int lost = seq >= 0 && num != ((seq + 1) & 0xFFFF);
		seq = num;
		if (off < end && depacketise(&s, pkt + off, end - off, lost) < 0)
			break;
	}
	if (g_stop) { /* StopVideo only shut the reading side: say goodbye */
		snprintf(extra, sizeof(extra), "Session: %s\r\n", session);
		request(&r, &cseq, "TEARDOWN", url, extra, NULL, 0, NULL, 0);
	}
done:
	pthread_mutex_lock(&g_lock);
	if (g_sock == r.fd) /* a newer session may own g_sock by now */
		g_sock = -1;
	if (r.fd >= 0)
		close(r.fd);
	pthread_mutex_unlock(&g_lock);
	free(pkt);
	free(s.nal);
	if ((*env)->ExceptionCheck(env))
		return -4; /* a Java callback threw: it reaches StartVideo's caller */
	if (g_stop)
		return 0;
	callback(env, thiz, "RespPlayFail", rc);
	return rc;
}

static void stop_video(void)
{
	pthread_mutex_lock(&g_lock);
	g_stop = 1;
	if (g_sock >= 0)
		shutdown(g_sock, SHUT_RD); /* wakes the blocked recv() */
	pthread_mutex_unlock(&g_lock);
}

#define EXPORTS(CLS) \
	JNIEXPORT void JNICALL Java_com_brasario_ctl_##CLS##_InitRTSP(JNIEnv *env, jobject thiz) \
	{ (void)env; (void)thiz; g_stop = 0; } \
	JNIEXPORT jint JNICALL Java_com_brasario_ctl_##CLS##_StartVideo(JNIEnv *env, jobject thiz, jbyteArray url) \
	{ return start_video(env, thiz, url); } \
	JNIEXPORT void JNICALL Java_com_brasario_ctl_##CLS##_StopVideo(JNIEnv *env, jobject thiz) \
	{ (void)env; (void)thiz; stop_video(); }

EXPORTS(liveRtsp)
EXPORTS(TQLiveHApi)

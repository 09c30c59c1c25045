/*
 * Plain stand-in for the native schematic engine behind inn.mentorg.nlview.Nlview; it is no engine.
 * It keeps, per control, a list of drawing primitives that the caller sends as commands, draws them
 * back through Nlview's own drawing methods and raises Nlview's notifications. 002_nlview's Maven
 * build compiles it with gcc against the JDK's JNI headers into libnlview.so.
 * Commands (words split on spaces; coordinates in scene units, drawn at scene x zoom):
 *   pen R G B [WIDTH [STYLE]]; KIND NAME numbers... adds a primitive: line x1 y1 x2 y2, lines x1 y1 ...,
 *   dot x y r, circle x y d, arc x y d start delta, fcircle x y d, frect x1 y1 x2 y2, arrow x1 y1 x2 y2,
 *   triangle x1 y1 x2 y2 x3 y3, bgrect x1 y1 x2 y2, bgcircle x y d, bgpoly x1 y1 x2 y2 x3 y3 ...,
 *   text x y size words..., vtext x y size words...; clear; background R G B; zoom [F]; bbox;
 *   select NAME...; selection; notify KIND ARGS... (the kinds in NOTIFY below).
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define COLOR "Lorg/eclipse/swt/graphics/Color;"
#define STRING "Ljava/lang/String;"

enum { LINE, LINES, DOT, CIRCLE, ARC, FCIRCLE, FRECT, ARROW, TRIANGLE, BGRECT, BGCIRCLE, BGPOLY, TEXT, VTEXT, KINDS };

/* Each kind's name and count of numbers; a negative count is an even count of at least that many. */
static const struct { const char *name; int count; } KIND[KINDS] = {
  {"line", 4}, {"lines", -4}, {"dot", 3}, {"circle", 3}, {"arc", 5}, {"fcircle", 3}, {"frect", 4},
  {"arrow", 4}, {"triangle", 6}, {"bgrect", 4}, {"bgcircle", 3}, {"bgpoly", -6}, {"text", 3}, {"vtext", 3}
};

/* What `notify` raises: its kind, Nlview's method and the types of its values (string, int, float). */
static const struct { const char *name, *method, *types; } NOTIFY[] = {
  {"page", "queuePageNotify", ""},
  {"outbox", "queueOutboxNotify", "siss"},
  {"pinbusmagnify", "queuePinbusMagnifyNotify", "sis"},
  {"pinbusexpansion", "queuePinbusExpansionNotify", "ssi"},
  {"bind", "queueBindCallBack", "siiii"},
  {"timebar", "queueTimebarNotify", "si"},
  {"detectlogic", "queueDetectLogicNotify", "sss"},
  {"hierbox", "queueHierboxFoldUnfoldNotify", "ss"},
  {"smalltext", "queueHideUnhideSmallTextAttrNotify", "i"},
  {"message", "messageOutput", "ss"},
  {"progress", "progressNotify", "ifs"}
};

typedef struct {
  int kind, nv, pen[5], selected, mark;
  double *v;
  char *name, *text;
} Prim;

typedef struct Engine {
  int id, np, pen[5], bg[3], area[4], band, downX, downY;
  double zoom;
  Prim *p;
  struct Engine *next;
} Engine;

static Engine *engines;
static jclass nlviewClass, colorClass;

static void call(JNIEnv *env, jobject self, const char *name, const char *sig, ...) {
  va_list args;
  jmethodID method = (*env)->GetMethodID(env, nlviewClass, name, sig);
  va_start(args, sig);
  (*env)->CallVoidMethodV(env, self, method, args);
  va_end(args);
}

/* Nlview's widgetNumber tells the controls' engines apart. */
static jint widget(JNIEnv *env, jobject self) {
  return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, nlviewClass, "widgetNumber", "I"));
}

static Engine *engine(JNIEnv *env, jobject self) {
  jint id = widget(env, self);
  Engine *e = engines;
  while (e && e->id != id)
    e = e->next;
  return e;
}

static jobject color(JNIEnv *env, const int *rgb) {
  jmethodID ctor = (*env)->GetMethodID(env, colorClass, "<init>", "(III)V");
  return (*env)->NewObject(env, colorClass, ctor, rgb[0], rgb[1], rgb[2]);
}

static jstring string(JNIEnv *env, const char *s) {
  return (*env)->NewStringUTF(env, s);
}

static int px(Engine *e, double v) {
  return (int) lround(v * e->zoom);
}

static jintArray ints(JNIEnv *env, Engine *e, const double *v, int n) {
  jint buf[n];
  for (int i = 0; i < n; i++)
    buf[i] = px(e, v[2 * i]);
  jintArray a = (*env)->NewIntArray(env, n);
  (*env)->SetIntArrayRegion(env, a, 0, n, buf);
  return a;
}

static void extend(double b[4], double x, double y) {
  b[0] = fmin(b[0], x); b[1] = fmin(b[1], y);
  b[2] = fmax(b[2], x); b[3] = fmax(b[3], y);
}

/* The primitive's box in scene units; a text's comes from Nlview's font metrics after setFont. */
static void box(JNIEnv *env, jobject self, Engine *e, Prim *p, double b[4]) {
  double *v = p->v, r = p->kind == DOT ? v[2] : v[2] / 2;
  b[0] = b[2] = v[0];
  b[1] = b[3] = v[1];
  switch (p->kind) {
    case DOT: case CIRCLE: case ARC: case FCIRCLE: case BGCIRCLE:
      extend(b, v[0] - r, v[1] - r);
      extend(b, v[0] + r, v[1] + r);
      break;
    case TEXT: case VTEXT: {
      jint m[4];
      jobject c = color(env, p->pen);
      jstring s = string(env, p->text);
      jintArray a = (*env)->NewIntArray(env, 4);
      call(env, self, "setFont", "(F" COLOR ")V", v[2] * e->zoom, c);
      call(env, self, "getFontMetrics", "(" STRING "[I)V", s, a);
      (*env)->GetIntArrayRegion(env, a, 0, 4, m);
      if (p->kind == TEXT)
        extend(b, v[0] + m[0] / e->zoom, v[1] + m[1] / e->zoom);
      else
        extend(b, v[0] + m[1] / e->zoom, v[1] - m[0] / e->zoom);
      (*env)->DeleteLocalRef(env, c);
      (*env)->DeleteLocalRef(env, s);
      (*env)->DeleteLocalRef(env, a);
      break;
    }
    case ARROW: /* the base corners that Nlview's drawFilledTriangle adds */
      extend(b, v[0] + (v[3] - v[1]) / 2, v[1] + (v[2] - v[0]) / 2);
      extend(b, v[0] - (v[3] - v[1]) / 2, v[1] - (v[2] - v[0]) / 2);
      /* fall through */
    default:
      for (int i = 2; i + 1 < p->nv; i += 2)
        extend(b, v[i], v[i + 1]);
  }
}

/* The box of the whole scene; 0 when it is empty. */
static int scene(JNIEnv *env, jobject self, Engine *e, double b[4]) {
  double pb[4];
  for (int i = 0; i < e->np; i++) {
    box(env, self, e, &e->p[i], pb);
    if (i == 0)
      memcpy(b, pb, sizeof pb);
    extend(b, pb[0], pb[1]);
    extend(b, pb[2], pb[3]);
  }
  return e->np > 0;
}

static void changed(JNIEnv *env, jobject self, Engine *e) {
  double b[4];
  if (scene(env, self, e, b)) {
    int x = (int) floor(b[0] * e->zoom), y = (int) floor(b[1] * e->zoom);
    call(env, self, "defineScrollregion", "(IIII)V", x, y,
         (int) ceil(b[2] * e->zoom) - x, (int) ceil(b[3] * e->zoom) - y);
  } else {
    call(env, self, "undefineScrollregion", "()V");
  }
  call(env, self, "resetAll", "()V");
}

/* Makes the marked primitives the selection; queues selectionNotify when that changes it. */
static void commit(JNIEnv *env, jobject self, Engine *e) {
  int change = 0;
  for (int i = 0; i < e->np; i++) {
    change |= e->p[i].selected != e->p[i].mark;
    e->p[i].selected = e->p[i].mark;
  }
  if (change)
    call(env, self, "queueSelectionNotify", "()V");
}

static void clear(Engine *e) {
  for (int i = 0; i < e->np; i++) {
    free(e->p[i].v);
    free(e->p[i].name);
    free(e->p[i].text);
  }
  free(e->p);
  e->p = NULL;
  e->np = 0;
}

static char *fail(JNIEnv *env, jobject self, const char *what, const char *word) {
  char msg[300];
  snprintf(msg, sizeof msg, "%s: %.200s", what, word ? word : "");
  jstring id = string(env, "error"), sect = string(env, msg);
  call(env, self, "messageOutput", "(" STRING STRING ")V", id, sect);
  (*env)->DeleteLocalRef(env, id);
  (*env)->DeleteLocalRef(env, sect);
  return strdup("");
}

/* Reads n numbers; returns the first word that is no number, or NULL. */
static char *numbers(char **words, int n, double *out) {
  for (int i = 0; i < n; i++) {
    char *end;
    out[i] = strtod(words[i], &end);
    if (end == words[i] || *end)
      return words[i];
  }
  return NULL;
}

static char *join(char **words, int n) {
  size_t len = 1;
  for (int i = 0; i < n; i++)
    len += strlen(words[i]) + 1;
  char *s = calloc(len, 1);
  for (int i = 0; i < n; i++) {
    if (i)
      strcat(s, " ");
    strcat(s, words[i]);
  }
  return s;
}

static char *add(JNIEnv *env, jobject self, Engine *e, int kind, int argc, char **argv) {
  int count = KIND[kind].count, text = kind == TEXT || kind == VTEXT;
  int n = text ? 3 : argc - 2;
  if (argc < 2 || (count > 0 && n != count) || (count < 0 && (n < -count || n % 2)) || (text && argc < 6))
    return fail(env, self, "wrong count", argv[0]);
  double *v = malloc(sizeof(double) * n);
  char *bad = numbers(argv + 2, n, v);
  if (bad) {
    free(v);
    return fail(env, self, "bad number", bad);
  }
  e->p = realloc(e->p, sizeof(Prim) * (e->np + 1));
  Prim *p = &e->p[e->np++];
  memset(p, 0, sizeof *p);
  p->kind = kind;
  p->v = v;
  p->nv = n;
  p->name = strdup(argv[1]);
  p->text = text ? join(argv + 5, argc - 5) : NULL;
  memcpy(p->pen, e->pen, sizeof e->pen);
  changed(env, self, e);
  return strdup(p->name);
}

static char *notify(JNIEnv *env, jobject self, int argc, char **argv) {
  for (size_t k = 0; argc > 1 && k < sizeof NOTIFY / sizeof NOTIFY[0]; k++) {
    const char *types = NOTIFY[k].types;
    int n = (int) strlen(types);
    if (strcmp(argv[1], NOTIFY[k].name))
      continue;
    if (argc - 2 != n)
      return fail(env, self, "wrong count", argv[1]);
    char sig[64] = "(";
    jvalue values[8];
    for (int i = 0; i < n; i++) {
      double d;
      char *word = argv[i + 2];
      if (types[i] == 's') {
        values[i].l = string(env, word);
        strcat(sig, STRING);
        continue;
      }
      if (numbers(&word, 1, &d) || (types[i] == 'i' && d != (int) d))
        return fail(env, self, "bad number", word);
      if (types[i] == 'i')
        values[i].i = (jint) d;
      else
        values[i].f = (jfloat) d;
      strcat(sig, types[i] == 'i' ? "I" : "F");
    }
    strcat(sig, ")V");
    (*env)->CallVoidMethodA(env, self, (*env)->GetMethodID(env, nlviewClass, NOTIFY[k].method, sig), values);
    return strdup("");
  }
  return fail(env, self, "unknown notify", argc > 1 ? argv[1] : NULL);
}

static char *execute(JNIEnv *env, jobject self, Engine *e, int argc, char **argv) {
  char out[128];
  double d[5];
  char *bad;
  if (argc == 0)
    return fail(env, self, "no command", NULL);
  for (int k = 0; k < KINDS; k++)
    if (!strcmp(argv[0], KIND[k].name))
      return add(env, self, e, k, argc, argv);
  if (!strcmp(argv[0], "pen") || !strcmp(argv[0], "background")) {
    int pen = argv[0][0] == 'p';
    if (argc < 4 || argc > (pen ? 6 : 4))
      return fail(env, self, "wrong count", argv[0]);
    if ((bad = numbers(argv + 1, argc - 1, d)))
      return fail(env, self, "bad number", bad);
    int *to = pen ? e->pen : e->bg;
    for (int i = 0; i < argc - 1; i++)
      to[i] = (int) d[i];
    return strdup("");
  }
  if (!strcmp(argv[0], "clear")) {
    for (int i = 0; i < e->np; i++)
      e->p[i].mark = 0;
    commit(env, self, e);
    clear(e);
    changed(env, self, e);
    return strdup("");
  }
  if (!strcmp(argv[0], "zoom")) {
    if (argc == 1) {
      snprintf(out, sizeof out, "%g", e->zoom);
      return strdup(out);
    }
    if (argc > 2)
      return fail(env, self, "wrong count", argv[0]);
    if (numbers(argv + 1, 1, d) || d[0] <= 0)
      return fail(env, self, "bad number", argv[1]);
    e->zoom = d[0];
    changed(env, self, e);
    return strdup("");
  }
  if (!strcmp(argv[0], "bbox")) {
    if (!scene(env, self, e, d))
      d[0] = d[1] = d[2] = d[3] = 0;
    snprintf(out, sizeof out, "%d %d %d %d", (int) floor(d[0]), (int) floor(d[1]), (int) ceil(d[2]), (int) ceil(d[3]));
    return strdup(out);
  }
  if (!strcmp(argv[0], "select")) {
    for (int i = 0; i < e->np; i++) {
      e->p[i].mark = 0;
      for (int j = 1; j < argc; j++)
        e->p[i].mark |= !strcmp(e->p[i].name, argv[j]);
    }
    commit(env, self, e);
    return strdup("");
  }
  if (!strcmp(argv[0], "selection")) {
    char **names = malloc(sizeof(char *) * (e->np + 1));
    int n = 0;
    for (int i = 0; i < e->np; i++)
      if (e->p[i].selected)
        names[n++] = e->p[i].name;
    char *s = join(names, n);
    free(names);
    return s;
  }
  if (!strcmp(argv[0], "notify"))
    return notify(env, self, argc, argv);
  return fail(env, self, "unknown command", argv[0]);
}

static jstring run(JNIEnv *env, jobject self, const char *line) {
  Engine *e = engine(env, self);
  char *copy = strdup(line ? line : ""), **argv = malloc(sizeof(char *) * (strlen(copy) / 2 + 2)), *result;
  int argc = 0;
  for (char *w = strtok(copy, " \t\r\n"); w; w = strtok(NULL, " \t\r\n"))
    argv[argc++] = w;
  call(env, self, "busyCursor", "()V");
  result = line && e ? execute(env, self, e, argc, argv) : fail(env, self, "no command", NULL);
  call(env, self, "stdCursor", "()V");
  jstring s = string(env, result);
  free(result);
  free(argv);
  free(copy);
  return s;
}

JNIEXPORT void JNICALL Java_inn_mentorg_nlview_Nlview_init(JNIEnv *env, jclass cls) {
  nlviewClass = (*env)->NewGlobalRef(env, cls);
  colorClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "org/eclipse/swt/graphics/Color"));
}

JNIEXPORT void JNICALL Java_inn_mentorg_nlview_Nlview_peerCreate(JNIEnv *env, jobject self) {
  Engine *e = calloc(1, sizeof(Engine));
  e->id = widget(env, self);
  e->zoom = 1;
  e->pen[3] = 1;
  e->bg[0] = e->bg[1] = e->bg[2] = 255;
  e->next = engines;
  engines = e;
}

JNIEXPORT void JNICALL Java_inn_mentorg_nlview_Nlview_peerDelete(JNIEnv *env, jobject self) {
  Engine *e = engine(env, self), **at = &engines;
  if (!e)
    return;
  while (*at != e)
    at = &(*at)->next;
  *at = e->next;
  clear(e);
  free(e);
}

JNIEXPORT jstring JNICALL Java_inn_mentorg_nlview_Nlview_peerCommandLine(JNIEnv *env, jobject self, jstring line) {
  const char *s = line ? (*env)->GetStringUTFChars(env, line, NULL) : NULL;
  jstring result = run(env, self, s);
  if (s)
    (*env)->ReleaseStringUTFChars(env, line, s);
  return result;
}

JNIEXPORT jstring JNICALL Java_inn_mentorg_nlview_Nlview_peerCommand(JNIEnv *env, jobject self, jstring cmd,
    jstring a1, jstring a2, jstring a3, jstring a4, jstring a5) {
  jstring parts[6] = {cmd, a1, a2, a3, a4, a5};
  char *words[6];
  int n = 0;
  for (int i = 0; cmd && i < 6; i++) {
    if (!parts[i])
      continue;
    const char *s = (*env)->GetStringUTFChars(env, parts[i], NULL);
    words[n++] = strdup(s);
    (*env)->ReleaseStringUTFChars(env, parts[i], s);
  }
  char *line = cmd ? join(words, n) : NULL;
  jstring result = run(env, self, line);
  for (int i = 0; i < n; i++)
    free(words[i]);
  free(line);
  return result;
}

JNIEXPORT void JNICALL Java_inn_mentorg_nlview_Nlview_updateBgColor(JNIEnv *env, jobject self) {
  Engine *e = engine(env, self);
  jobject c = color(env, e->bg);
  (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, nlviewClass, "bgColor", COLOR), c);
  (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL Java_inn_mentorg_nlview_Nlview_peerVisibleArea(JNIEnv *env, jobject self, jint x, jint y,
    jint w, jint h) {
  Engine *e = engine(env, self);
  int area[4] = {x, y, w, h};
  if (!e || !memcmp(area, e->area, sizeof area))
    return;
  memcpy(e->area, area, sizeof area);
  call(env, self, "queueViewportNotify", "(IIII)V", x, y, w, h);
}

JNIEXPORT void JNICALL Java_inn_mentorg_nlview_Nlview_peerDraw(JNIEnv *env, jobject self, jint x, jint y, jint w,
    jint h, jboolean canExpose) {
  Engine *e = engine(env, self);
  double b[4];
  for (int i = 0; e && i < e->np && !(*env)->ExceptionCheck(env); i++) {
    Prim *p = &e->p[i];
    double *v = p->v, z = e->zoom;
    box(env, self, e, p, b);
    if (b[2] * z < x || b[0] * z > x + w || b[3] * z < y || b[1] * z > y + h)
      continue;
    jobject c = color(env, p->pen);
    call(env, self, "setPath", "(I" COLOR "I)V", p->pen[3], c, p->pen[4]);
    int a[6];
    for (int j = 0; j < 6 && j < p->nv; j++)
      a[j] = px(e, v[j]);
    switch (p->kind) {
      case LINE: call(env, self, "drawLine", "(IIII)V", a[0], a[1], a[2], a[3]); break;
      case DOT: call(env, self, "drawDot", "(III)V", a[0], a[1], a[2]); break;
      case CIRCLE: call(env, self, "drawCircle", "(III)V", a[0], a[1], a[2]); break;
      case ARC: call(env, self, "drawArc", "(FFFFF)V", v[0] * z, v[1] * z, v[2] * z, v[3], v[4]); break;
      case FCIRCLE: call(env, self, "drawFilledCircle", "(III)V", a[0], a[1], a[2]); break;
      case FRECT: call(env, self, "drawFilledRectangle", "(IIII)V", a[0], a[1], a[2], a[3]); break;
      case ARROW: call(env, self, "drawFilledTriangle", "(IIII)V", a[0], a[1], a[2], a[3]); break;
      case TRIANGLE: call(env, self, "drawFilledTriangle3", "(IIIIII)V", a[0], a[1], a[2], a[3], a[4], a[5]); break;
      case BGRECT: call(env, self, "drawBgRectangle", "(IIII" COLOR ")V", a[0], a[1], a[2], a[3], c); break;
      case BGCIRCLE: call(env, self, "drawBgCircle", "(III" COLOR ")V", a[0], a[1], a[2], c); break;
      case TEXT: case VTEXT: {
        jstring s = string(env, p->text);
        call(env, self, "drawText", "(" STRING "IIZ)V", s, a[0], a[1], (jboolean) (p->kind == VTEXT));
        (*env)->DeleteLocalRef(env, s);
        break;
      }
      default: { /* lines, bgpoly */
        jintArray xs = ints(env, e, v, p->nv / 2), ys = ints(env, e, v + 1, p->nv / 2);
        if (p->kind == LINES)
          call(env, self, "drawLines", "([I[II)V", xs, ys, p->nv / 2);
        else
          call(env, self, "drawBgPoly", "(I[I[I" COLOR ")V", p->nv / 2, xs, ys, c);
        (*env)->DeleteLocalRef(env, xs);
        (*env)->DeleteLocalRef(env, ys);
      }
    }
    (*env)->DeleteLocalRef(env, c);
  }
}

/* The primitive under control pixel (x, y), the last added first. */
static Prim *hit(JNIEnv *env, jobject self, Engine *e, int x, int y) {
  double b[4], sx = (x + e->area[0]) / e->zoom, sy = (y + e->area[1]) / e->zoom, slack = 2 / e->zoom;
  for (int i = e->np - 1; i >= 0; i--) {
    box(env, self, e, &e->p[i], b);
    if (sx >= b[0] - slack && sx <= b[2] + slack && sy >= b[1] - slack && sy <= b[3] + slack)
      return &e->p[i];
  }
  return NULL;
}

JNIEXPORT void JNICALL Java_inn_mentorg_nlview_Nlview_peerMouseDown(JNIEnv *env, jobject self, jint button,
    jint modifier, jint x, jint y) {
  Engine *e = engine(env, self);
  if (button == 2)
    call(env, self, "startPan", "(II)V", x, y);
  if (button != 1 || !e)
    return;
  Prim *h = hit(env, self, e, x, y);
  if (!h) {
    e->band = 1;
    e->downX = x;
    e->downY = y;
    return;
  }
  for (int i = 0; i < e->np; i++)
    e->p[i].mark = (modifier == 1 && e->p[i].selected) || &e->p[i] == h;
  commit(env, self, e);
}

JNIEXPORT void JNICALL Java_inn_mentorg_nlview_Nlview_peerMouseMove(JNIEnv *env, jobject self, jint button,
    jint modifier, jint x, jint y) {
  Engine *e = engine(env, self);
  if (button == 2)
    call(env, self, "panTo", "(II)V", x, y);
  if (button == 1 && e && e->band)
    call(env, self, "echoRect", "(IIII)V", x < e->downX ? x : e->downX, y < e->downY ? y : e->downY,
         abs(x - e->downX), abs(y - e->downY));
}

JNIEXPORT void JNICALL Java_inn_mentorg_nlview_Nlview_peerMouseUp(JNIEnv *env, jobject self, jint button,
    jint modifier, jint x, jint y) {
  Engine *e = engine(env, self);
  if (button == 2)
    call(env, self, "stopPan", "(II)V", x, y);
  if (button != 1 || !e || !e->band)
    return;
  double b[4], z = e->zoom;
  double x1 = (fmin(x, e->downX) + e->area[0]) / z, x2 = (fmax(x, e->downX) + e->area[0]) / z;
  double y1 = (fmin(y, e->downY) + e->area[1]) / z, y2 = (fmax(y, e->downY) + e->area[1]) / z;
  e->band = 0;
  for (int i = 0; i < e->np; i++) {
    box(env, self, e, &e->p[i], b);
    e->p[i].mark = (modifier == 1 && e->p[i].selected) || (b[0] >= x1 && b[2] <= x2 && b[1] >= y1 && b[3] <= y2);
  }
  commit(env, self, e);
}

JNIEXPORT void JNICALL Java_inn_mentorg_nlview_Nlview_peerMouseDoubleClick(JNIEnv *env, jobject self, jint button,
    jint modifier, jint x, jint y) {
  Engine *e = engine(env, self);
  Prim *h = button == 1 && e ? hit(env, self, e, x, y) : NULL;
  if (h) {
    jstring s = string(env, h->name);
    call(env, self, "queueHierarchyGodown", "(" STRING ")V", s);
    (*env)->DeleteLocalRef(env, s);
  } else if (button == 1) {
    call(env, self, "queueHierarchyGoup", "()V");
  }
}

/*
 * Builds a remote-friendly overlay drawn over the video player. It has a top bar with the live
 * badge, the title and the EPG line, and a bottom bar with the time, the seek bar, transport
 * buttons, an extra panel and a short message line. Each control forwards to the Listener, and the
 * host pushes state back through the public setters. The live flag, fixed at construction, chooses
 * between channel-zap buttons with a polled quality badge and on-demand seek controls with a scrub
 * flow. A shared hide timer, restarted by keep() on keys, touches and focus changes, hides the
 * overlay after AUTO_HIDE_MS of inactivity.
 */
package com.dranetra.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Capa de información + controles de reproducción para el mando de TV.
 * Se superpone al reproductor y se oculta sola tras 5 s de inactividad.
 */
public class PlayerOsd extends FrameLayout {

    /**
     * Host callbacks. The overlay never changes playback itself; every button press and scrub step
     * is reported here.
     */
    public interface Listener {
        void onAspect();
        void onAudioTrack();
        /** Volver al catálogo (cierra el reproductor). */
        void onBack();
        void onBrightness(int direction);
        /** Alternar favorito del contenido actual. */
        void onFavorite();
        /**
         * Relative jump in milliseconds, for example -10000 from the back-10 button.
         */
        void onSeek(long deltaMs);
        void onSeekCancel();
        void onSeekPreview(long positionMs, long durationMs);
        /**
         * Scrub sequence: onSeekStart fires once when a scrub begins, onSeekPreview fires on every
         * target change, and then exactly one of onSeekTo or onSeekCancel ends it.
         */
        void onSeekStart(long positionMs, long durationMs);
        void onSeekTo(long positionMs, long durationMs);
        void onSubtitleTrack();
        void onTogglePlay();
        void onVolume(int direction);
        /** Cambiar de canal en vivo: −1 anterior, +1 siguiente. */
        void onZap(int direction);
    }

    /** Emisión en directo: sin pausa ni búsqueda, con cambio de canal. */
    private final boolean live;

    private final Listener listener;
    private final LinearLayout topBar;
    private final LinearLayout bottomBar;
    private final TextView titleView;
    private final TextView epgView;
    private final TextView badgeView;
    private final TextView timeView;
    private final SeekBar progress;
    /**
     * Main button row. Its first child receives focus when the overlay appears.
     */
    private final LinearLayout buttons;
    /**
     * Extra row, toggled by the "⋯" button and collapsed again by hideNow().
     */
    private final LinearLayout extra;
    private final TextView toast;
    private final Button playButton;
    private final Button favButton;

    /**
     * -1 means no position has been reported yet, which lets the first setProgress call accept a
     * position of 0.
     */
    private long lastPosition = -1;
    /**
     * Last positive duration seen. While it is 0 the duration is unknown and canSeek() refuses to
     * scrub.
     */
    private long lastDuration = 0;
    private boolean seekable = false;
    private boolean scrubbing = false;
    /**
     * Scrub target in milliseconds. It is only meaningful while scrubbing is true.
     */
    private long scrubMs = 0;
    private int repeatCount = 0;
    /**
     * Content id seen on the previous quality poll, used to detect a channel change.
     */
    private String qualityContentId = "";
    /**
     * elapsedRealtime deadline before which the quality badge is not recomputed.
     */
    private long qualitySuppressUntil = 0L;

    /**
     * Posted by keep() and cancelled by hideNow(). Only one pending instance exists at a time,
     * because keep() removes it before reposting.
     */
    private final Runnable hide = new Runnable() {
        @Override public void run() { setVisibility(GONE); }
    };
    private final Runnable clearToast = new Runnable() {
        @Override public void run() { toast.setVisibility(GONE); }
    };

    /**
     * Builds the whole view tree once. Live mode gets zap buttons and no time or seek views, while
     * on-demand mode gets seek and play controls.
     */
    public PlayerOsd(Context context, boolean live, Listener listener) {
        super(context);
        this.listener = listener;
        this.live = live;
        // Starts hidden; show() or toggle() reveals it.
        setVisibility(GONE);
        setBackgroundColor(Color.TRANSPARENT);

        // ---- Barra superior: título + indicador de directo ----
        topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.VERTICAL);
        topBar.setPadding(pad(28), pad(20), pad(28), pad(26));
        GradientDrawable topBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xE6040A12, 0x99040A12, 0x00040A12});
        topBar.setBackground(topBg);
        LayoutParams tlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.TOP;
        topBar.setLayoutParams(tlp);

        badgeView = new TextView(context);
        // Badge text colour is derived from the accent's brightness so it stays readable on the
        // accent pill.
        badgeView.setTextColor(onAccent(ACCENT));
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        badgeView.setPadding(pad(10), pad(3), pad(10), pad(4));
        badgeView.setText(live ? "EN VIVO" : "");
        badgeView.setVisibility(live ? VISIBLE : GONE);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(ACCENT);
        badgeBg.setCornerRadius(pad(20));
        badgeView.setBackground(badgeBg);
        LinearLayout badgeRow = new LinearLayout(context);
        badgeRow.setOrientation(LinearLayout.HORIZONTAL);
        badgeRow.addView(badgeView, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(0, pad(6), 0, 0);

        // Línea de EPG: oculta hasta que haya texto.
        epgView = new TextView(context);
        epgView.setTextColor(0xFFB6C6D8);
        epgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        epgView.setSingleLine(true);
        epgView.setEllipsize(TextUtils.TruncateAt.END);
        epgView.setVisibility(GONE);

        topBar.addView(badgeRow);
        topBar.addView(titleView);
        topBar.addView(epgView);

        // ---- Barra inferior: búsqueda + transporte ----
        bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setPadding(pad(28), pad(26), pad(28), pad(22));
        GradientDrawable botBg = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xF2040A12, 0x99040A12, 0x00040A12});
        bottomBar.setBackground(botBg);
        LayoutParams blp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.BOTTOM;
        bottomBar.setLayoutParams(blp);

        timeView = new TextView(context);
        timeView.setTextColor(0xFFDCE7F2);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        timeView.setVisibility(live ? GONE : VISIBLE);
        timeView.setText(live ? "" : "0:00 / --:--");

        progress = new SeekBar(context);
        // The bar works in permille, so position maps to 0..1000 of the duration regardless of its
        // length.
        progress.setMax(1000);
        progress.setVisibility(live ? GONE : VISIBLE);
        // Focusable only for on-demand content, but it stays disabled until setSeekable(true)
        // enables it.
        progress.setFocusable(!live);
        progress.setFocusableInTouchMode(false);
        progress.setEnabled(false);
        progress.setPadding(pad(2), pad(14), pad(2), pad(14));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        slp.setMargins(0, pad(2), 0, pad(2));
        progress.setLayoutParams(slp);
        // Moving D-pad focus away during a scrub cancels it, so no uncommitted target is left
        // pending.
        progress.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) keep(); else if (scrubbing) cancelScrub();
            }
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                if (!canSeek()) return;
                beginScrub();
            }
            @Override public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                if (!fromUser || !scrubbing) return;
                // Touch scrub: p=250 with a duration of 3,600,000 ms gives a target of 900,000 ms,
                // shown as 15:00.
                scrubMs = (long) ((p / 1000.0) * lastDuration);
                keep();
                showScrub();
                listener.onSeekPreview(scrubMs, lastDuration);
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (!scrubbing) return;
                commitScrub();
            }
        });
        progress.setOnKeyListener(new OnKeyListener() {
            @Override public boolean onKey(View v, int code, KeyEvent e) {
                // Held keys arrive as repeated ACTION_DOWN events with a growing repeat count, so
                // key-up events are ignored.
                if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
                switch (code) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        if (!canSeek()) return false;
                        if (!scrubbing) beginScrub();
                        repeatCount = e.getRepeatCount();
                        // Acceleration while a key is held: repeats 0–4 step 10 s, repeats 5–11
                        // step 30 s, and repeat 12 onward steps 60 s.
                        long step = repeatCount >= 12 ? 60000L
                                : repeatCount >= 5 ? 30000L : 10000L;
                        long delta = code == KeyEvent.KEYCODE_DPAD_LEFT ? -step : step;
                        // Clamped to between 0 and one second before the end. With a 90 s
                        // duration, a target of 85 s plus 10 s gives 89 s. A duration under one
                        // second always clamps the target to 0.
                        scrubMs = Math.max(0, Math.min(lastDuration - 1000, scrubMs + delta));
                        keep();
                        // D-pad moves don't move the SeekBar thumb on their own, so the bar is
                        // synced from scrubMs.
                        syncScrubBar();
                        showScrub();
                        listener.onSeekPreview(scrubMs, lastDuration);
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Returning false when not scrubbing leaves Enter unconsumed for other
                        // handlers.
                        if (!scrubbing) return false;
                        commitScrub();
                        return true;
                    // Back ends an active scrub instead of propagating to the player.
                    case KeyEvent.KEYCODE_BACK:
                        if (!scrubbing) return false;
                        cancelScrub();
                        return true;
                }
                return false;
            }
        });

        buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);

        extra = new LinearLayout(context);
        extra.setOrientation(LinearLayout.HORIZONTAL);
        extra.setGravity(Gravity.CENTER_VERTICAL);
        extra.setVisibility(GONE);

        // Added first, so it is the button that gets focus when the overlay appears.
        add(buttons, "← Volver", "Volver al catálogo", new OnClickListener() {
            @Override public void onClick(View v) { listener.onBack(); }
        });
        // In live mode playButton stays null, which turns setPlaying into a no-op.
        if (live) {
            zapPrevButton = add(buttons, "‹", "Canal anterior", new OnClickListener() {
                @Override public void onClick(View v) { keep(); listener.onZap(-1); }
            });
            zapNextButton = add(buttons, "›", "Canal siguiente", new OnClickListener() {
                @Override public void onClick(View v) { keep(); listener.onZap(1); }
            });
            playButton = null;
        } else {
            add(buttons, "≪ 10", "Retroceder 10 segundos", new OnClickListener() {
                @Override public void onClick(View v) { keep(); listener.onSeek(-10000); }
            });
            playButton = add(buttons, "❘❘", "Pausa", new OnClickListener() {
                @Override public void onClick(View v) { keep(); listener.onTogglePlay(); }
            });
            add(buttons, "10 ≫", "Adelantar 10 segundos", new OnClickListener() {
                @Override public void onClick(View v) { keep(); listener.onSeek(10000); }
            });
        }
        favButton = add(buttons, "☆", "Favorito", new OnClickListener() {
            @Override public void onClick(View v) { keep(); listener.onFavorite(); }
        });
        add(buttons, "🔈", "Bajar volumen", new OnClickListener() {
            @Override public void onClick(View v) { keep(); listener.onVolume(-1); }
        });
        add(buttons, "🔊", "Subir volumen", new OnClickListener() {
            @Override public void onClick(View v) { keep(); listener.onVolume(1); }
        });
        add(buttons, "⬚", "Aspecto", new OnClickListener() {
            @Override public void onClick(View v) { keep(); listener.onAspect(); }
        });
        add(buttons, "⋯", "Más opciones", new OnClickListener() {
            @Override public void onClick(View v) {
                keep();
                // Toggles the extra row without touching the main row.
                extra.setVisibility(extra.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });

        // Panel extra: brillo, pista de audio y subtítulos.
        add(extra, "☀ -", "Bajar brillo", new OnClickListener() {
            @Override public void onClick(View v) { keep(); listener.onBrightness(-1); }
        });
        add(extra, "☀ +", "Subir brillo", new OnClickListener() {
            @Override public void onClick(View v) { keep(); listener.onBrightness(1); }
        });
        add(extra, "AUDIO", "Pista de audio", new OnClickListener() {
            @Override public void onClick(View v) { keep(); listener.onAudioTrack(); }
        });
        add(extra, "SUB", "Subtítulos", new OnClickListener() {
            @Override public void onClick(View v) { keep(); listener.onSubtitleTrack(); }
        });

        // Mensaje breve; se desvanece solo.
        toast = new TextView(context);
        toast.setTextColor(0xFFDCE7F2);
        toast.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        toast.setPadding(pad(12), pad(6), pad(12), pad(6));
        toast.setVisibility(GONE);
        GradientDrawable tb = new GradientDrawable();
        tb.setColor(0xCC0B1A26);
        tb.setCornerRadius(pad(10));
        toast.setBackground(tb);

        // Child order sets the vertical stacking inside the bottom bar, from time at the top to
        // the message line at the bottom.
        bottomBar.addView(timeView);
        bottomBar.addView(progress);
        bottomBar.addView(buttons);
        bottomBar.addView(extra);
        bottomBar.addView(toast);

        addView(topBar);
        addView(bottomBar);

        // Live mode starts the quality poll shortly after construction. onAttachedToWindow
        // restarts it without duplicating it.
        if (live) {
            postDelayed(qualityWatch, 500L);
        }
    }

    /**
     * Polls about once a second, reading the host activity's fields by reflection to build the "EN
     * VIVO · tier" badge. Once past the live check, every run reschedules itself in the finally
     * block, including after an early return or an exception.
     */
    private final Runnable qualityWatch = new Runnable() {
        @Override public void run() {
            if (!live) return;
            try {
                PlayerActivity act = null;
                Context c = getContext();
                if (c instanceof PlayerActivity) act = (PlayerActivity) c;
                // When the context is not a PlayerActivity, the plain badge is shown; finally
                // still keeps the poll running.
                if (act == null) {
                    badgeView.setText("EN VIVO");
                    return;
                }
                Field cf = PlayerActivity.class.getDeclaredField("contentId");
                cf.setAccessible(true);
                // String.valueOf turns a null id into the text "null", so the comparison below
                // never throws.
                String cid = String.valueOf(cf.get(act));
                if (!cid.equals(qualityContentId)) {
                    // Canal cambiado: no calcular calidad con tamaños antiguos.
                    qualityContentId = cid;
                    // A new channel blocks recomputation for 900 ms, so dimensions from the
                    // previous stream are not shown.
                    qualitySuppressUntil = SystemClock.elapsedRealtime() + 900L;
                    badgeView.setText("EN VIVO");
                }
                if (SystemClock.elapsedRealtime() < qualitySuppressUntil) {
                    // Esperar a que el decodificador publique las nuevas medidas.
                    return;
                }
                int w = readInt(PlayerActivity.class, act, "videoW");
                int h = readInt(PlayerActivity.class, act, "videoH");
                // Falls back to the cached dimensions while the current ones are not yet positive.
                if (w <= 0 || h <= 0) {
                    w = readInt(PlayerActivity.class, act, "cachedVideoW");
                    h = readInt(PlayerActivity.class, act, "cachedVideoH");
                }
                String q = qualityTier(w, h);
                badgeView.setText(q.isEmpty() ? "EN VIVO" : "EN VIVO · " + q);
                // The accessibility text names the tier and the exact pixel size, for example
                // "1920 por 1080".
                badgeView.setContentDescription(q.isEmpty() ? "En vivo"
                        : "En vivo, calidad real " + q + ", " + w + " por " + h);
            } catch (Throwable ignored) {
                badgeView.setText("EN VIVO");
            } finally {
                // Removing before reposting keeps a single poll chain even if run() is also
                // triggered from elsewhere.
                removeCallbacks(this);
                postDelayed(this, 1000);
            }
        }
    };

    /**
     * Reads a declared int field, including a private one, from target. Any lookup or access
     * failure is thrown to the caller.
     */
    private static int readInt(Class<?> owner, Object target, String field)
            throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(target);
    }

    /**
     * Uses the longer and the shorter side, so portrait sizes rank like landscape ones. 1280x720
     * gives HD, 1920x800 gives FHD from its long side, 720x1280 gives HD, and 0 or negative sizes
     * give an empty string.
     */
    private static String qualityTier(int w, int h) {
        if (w <= 0 || h <= 0) return "";
        int major = Math.max(w, h);
        int minor = Math.min(w, h);
        if (major >= 3840 || minor >= 2160) return "4K";
        if (major >= 1920 || minor >= 1080) return "FHD";
        if (major >= 1280 || minor >= 720) return "HD";
        return "SD";
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the poll so a detached overlay does not keep running reflection reads.
        removeCallbacks(qualityWatch);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching restarts the poll. Removing first avoids a second chain next to the one
        // posted by the constructor.
        if (live) {
            removeCallbacks(qualityWatch);
            postDelayed(qualityWatch, 500L);
        }
    }

    /**
     * Weighted luminance of the RGB channels, using weights 299/587/114. Pure white scores 255,
     * which is above 150 and so gets dark text; darker accents get white text.
     */
    private static int onAccent(int c) {
        int lum = (
                ((c >> 16) & 0xFF) * 299 +
                ((c >> 8) & 0xFF) * 587 +
                (c & 0xFF) * 114
        ) / 1000;
        return lum > 150 ? 0xFF04222A : 0xFFFFFFFF;
    }

    // ============================================================
    //  Construcción / utilidades
    // ============================================================

    /** Color de acento de la interfaz. */
    public static int ACCENT = 0xFF19C3D1;

    /**
     * Converts dp to pixels with rounding. At density 2.0, pad(28) is 56 px.
     */
    private int pad(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    /**
     * Null outside live mode; applyAvailability ignores null buttons.
     */
    private Button zapPrevButton;
    private Button zapNextButton;

    /**
     * Creates a pill-styled button, appends it to parent and returns it. Focus landing on it
     * restarts the hide timer, so D-pad navigation alone keeps the overlay open.
     */
    private Button add(LinearLayout parent, String text, String desc, OnClickListener click) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setContentDescription(desc);
        b.setFocusable(true);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setPadding(pad(14), 0, pad(14), 0);
        b.setMinimumWidth(pad(56));
        b.setMinimumHeight(pad(44));
        b.setBackground(pill());
        b.setOnClickListener(click);
        b.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) keep();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, pad(44));
        // Only a right margin separates buttons horizontally; top and bottom margins give row
        // spacing.
        lp.setMargins(0, pad(4), pad(8), pad(4));
        b.setLayoutParams(lp);
        parent.addView(b);
        return b;
    }

    /**
     * Has no effect for on-demand content because both zap buttons are null there.
     */
    public void setZapAvailability(boolean prev, boolean next) {
        applyAvailability(zapPrevButton, prev);
        applyAvailability(zapNextButton, next);
    }

    /**
     * Disabled buttons also become unfocusable, so the D-pad skips them, and they are dimmed to
     * 35% alpha.
     */
    private void applyAvailability(Button button, boolean enabled) {
        if (button == null) return;
        button.setEnabled(enabled);
        button.setClickable(enabled);
        button.setFocusable(enabled);
        button.setFocusableInTouchMode(enabled);
        button.setAlpha(enabled ? 1f : 0.35f);
    }

    /** Estilo pastilla con fondo normal y estado foco/pulsado. */
    private StateListDrawable pill() {
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0x66101E2D);
        normal.setCornerRadius(pad(22));
        normal.setStroke(pad(1), 0x33FFFFFF);

        GradientDrawable focused = new GradientDrawable();
        // Keeps the accent's RGB and forces a fixed alpha for the focused fill.
        focused.setColor((ACCENT & 0x00FFFFFF) | 0xE6000000);
        focused.setCornerRadius(pad(22));
        focused.setStroke(pad(2), 0xFFFFFFFF);

        StateListDrawable sd = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the empty default state must be
        // added last.
        sd.addState(new int[]{android.R.attr.state_focused}, focused);
        sd.addState(new int[]{android.R.attr.state_pressed}, focused);
        sd.addState(new int[]{}, normal);
        return sd;
    }

    // ============================================================
    //  API de actualización desde PlayerActivity
    // ============================================================

    public void setTitle(String title) {
        // Null is shown as an empty title.
        titleView.setText(title == null ? "" : title);
    }

    /** Muestra la línea de EPG. Vacío oculta la línea. */
    public void setEpg(String epg) {
        // Blank or whitespace-only text hides the EPG line instead of showing an empty row.
        if (epg == null || epg.trim().isEmpty()) {
            epgView.setVisibility(GONE);
        } else {
            epgView.setText(epg);
            epgView.setVisibility(VISIBLE);
        }
    }

    /** Mensaje breve en la barra inferior. Texto vacío = ocultar mensaje. */
    public void setBadge(String text) {
        // Despite its name, this fills the message line in the bottom bar, not the live badge.
        if (text == null || text.trim().isEmpty()) {
            toast.setVisibility(GONE);
            return;
        }
        toast.setText(text);
        toast.setVisibility(VISIBLE);
        // Mensaje breve: se desvanece solo a los 2.5s.
        removeCallbacks(clearToast);
        postDelayed(clearToast, 2500);
    }

    public void setPlaying(boolean playing) {
        if (playButton != null) {
            playButton.setText(playing ? "❘❘" : "▶");
            playButton.setContentDescription(playing ? "Pausa" : "Reproducir");
        }
    }

    public void setFavorite(boolean favorite) {
        favButton.setText(favorite ? "★" : "☆");
        favButton.setContentDescription(favorite ? "Quitar de favoritos" : "Añadir a favoritos");
    }

    public void setProgress(long positionMs, long durationMs) {
        // Live streams have no timeline, so progress is ignored.
        if (live) return;
        // A duration of 0 or less keeps the last known one, so a transient unknown duration
        // doesn't blank the total.
        if (durationMs > 0) lastDuration = durationMs;
        // A reported 0 is accepted only before any position is known. With lastPosition at 60000,
        // a position of 0 leaves it at 60000.
        if (positionMs > 0 || lastPosition < 0) lastPosition = Math.max(0, positionMs);
        // While scrubbing, the values are stored but the display keeps the user's target.
        if (scrubbing) return;
        long position = Math.max(0, lastPosition);
        long duration = lastDuration;
        if (duration > 0) {
            // For example, 45,000 ms of 180,000 ms gives 250, and the value is clamped to 0..1000.
            int permille = (int) Math.max(0, Math.min(1000, position * 1000 / duration));
            progress.setProgress(permille);
            timeView.setText(clock(position) + "  /  " + clock(duration));
        } else {
            // Unknown duration: the bar is reset and only the elapsed time is shown.
            progress.setProgress(0);
            timeView.setText(clock(position));
        }
    }

    public void setSeekable(boolean seekableNow) {
        if (live) return;
        // Acts only on a change, so repeated calls don't disturb focus or an active scrub.
        if (this.seekable == seekableNow) return;
        this.seekable = seekableNow;
        progress.setEnabled(seekableNow);
        progress.setFocusable(seekableNow);
        // Losing seekability mid-scrub cancels it and notifies the host.
        if (!seekableNow && scrubbing) cancelScrub();
    }

    private boolean canSeek() {
        // Requires on-demand content, host-confirmed seekability and a known duration.
        return !live && seekable && lastDuration > 0;
    }

    private void beginScrub() {
        scrubbing = true;
        repeatCount = 0;
        // The scrub starts from the last reported position, or 0 if none was reported.
        scrubMs = Math.max(0, lastPosition);
        keep();
        listener.onSeekStart(scrubMs, lastDuration);
        showScrub();
    }

    /**
     * Mirrors scrubMs onto the bar. It does nothing while the duration is unknown, which avoids a
     * division by zero.
     */
    private void syncScrubBar() {
        if (lastDuration <= 0) return;
        int permille = (int) Math.max(0, Math.min(1000, scrubMs * 1000 / lastDuration));
        progress.setProgress(permille);
    }

    private void showScrub() {
        // Shows the target next to the real playback position so both are visible during a scrub.
        timeView.setText("Buscando  " + clock(scrubMs) + "  /  " + clock(lastDuration) +
                "     (actual " + clock(Math.max(0, lastPosition)) + ")");
    }

    private void commitScrub() {
        long target = scrubMs;
        // scrubbing is cleared before setProgress, which otherwise returns early and would leave
        // the scrub text on screen.
        scrubbing = false;
        repeatCount = 0;
        // Adopting the target as the position keeps the bar from jumping back until the player
        // reports a new one.
        lastPosition = target;
        syncScrubBar();
        setProgress(target, lastDuration);
        keep();
        listener.onSeekTo(target, lastDuration);
    }

    private void cancelScrub() {
        scrubbing = false;
        repeatCount = 0;
        // Redraws from the last reported position, discarding scrubMs.
        setProgress(lastPosition, lastDuration);
        keep();
        listener.onSeekCancel();
    }

    private static String clock(long ms) {
        // Negative input shows 0:00. 3,725,000 ms formats as 1:02:05, and 65,000 ms as 1:05.
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    // ============================================================
    //  Ciclo visible / auto-ocultado
    // ============================================================

    /** Plazo de inactividad antes de ocultarse sola. */
    public static final long AUTO_HIDE_MS = 5000;

    public boolean isShowing() { return getVisibility() == VISIBLE; }

    public void show() {
        // Focus moves to the first button only when the overlay was hidden or nothing inside it is
        // focused, so calling show() again doesn't steal focus.
        boolean wasHidden = getVisibility() != VISIBLE;
        setVisibility(VISIBLE);
        // Refreshes the time and bar from the stored values, since updates may have arrived while
        // it was hidden.
        if (!live) setProgress(lastPosition, lastDuration);
        // Al aparecer, foco al primer botón.
        if (wasHidden || findFocus() == null) {
            View first = buttons.getChildAt(0);
            if (first != null) first.requestFocus();
        }
        keep();
    }

    /** Reinicia el contador de ocultado automático. */
    public void keep() {
        // Restarts the countdown; only the latest call's deadline counts.
        removeCallbacks(hide);
        postDelayed(hide, AUTO_HIDE_MS);
    }

    public void hideNow() {
        removeCallbacks(hide);
        // Collapses the extra row so the overlay always reopens with only the main buttons.
        extra.setVisibility(GONE);
        setVisibility(GONE);
    }

    public void toggle() {
        if (isShowing()) hideNow();
        else show();
    }

    /** Cualquier pulsación de mando o touch mantiene el panel vivo. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event, including key-ups, extends visibility, but only while the overlay is
        // showing, so a key press never reveals it.
        if (isShowing()) keep();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch events extend visibility in the same way as key events.
        if (isShowing()) keep();
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * Shows a MainGame over the stored artists as a square board and turns touches into game actions.
 * onSizeChanged sets the geometry (board origin, cell size, gap) that both onDraw and tap use, so
 * a tap maps to the same cell that is drawn. Each game change invalidates the view through the
 * listener set in the constructor, and onDraw reads levels and artists straight from the game.
 */
package ru.zalvolio.okmusic.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Random;

import ru.zalvolio.okmusic.fragments.GameFragment;
import ru.zalvolio.okmusic.greendao.ArtistDb;
import ru.zalvolio.okmusic.util.db_helpers.ArtistDatabaseHelper;

/**
 * Draws the game board with the artist's name on every tile. A swipe moves the tiles, a tap on a
 * tile plays that artist through the parent fragment.
 */
public class MainGameView extends View {
    private static final int BOARD_COLOR = 0xFFBBADA0;
    private static final int EMPTY_CELL_COLOR = 0xFFCDC1B4;
    private static final int TEXT_COLOR = 0xFF3C3A32;
    private static final int GAME_OVER_COLOR = 0x99FFFFFF;
    /**
     * Minimum swipe length in dp, turned into pixels with the screen density in the constructor.
     */
    private static final float SWIPE_DISTANCE_DP = 30;

    /**
     * The game on the artists stored when the view was created.
     */
    public final MainGame<ArtistDb> game;

    private GameFragment parentFragment;

    /**
     * These paints and rect are reused by every onDraw call instead of being allocated per frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float swipeDistance;
    private final int touchSlop;

    /**
     * Board geometry in pixels, set by onSizeChanged; all stay 0 before the first layout.
     */
    private float boardLeft;
    private float boardTop;
    private float cellSize;
    private float gap;

    /**
     * Position of the last ACTION_DOWN, compared with the ACTION_UP position to tell a swipe from
     * a tap.
     */
    private float downX;
    private float downY;

    public MainGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        game = new MainGame<>(ArtistDatabaseHelper.getInstance(context).getAll(), new Random());
        game.setOnChangeListener(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
        // false: the first board has nothing to undo.
        game.newGame(false);
        swipeDistance = SWIPE_DISTANCE_DP * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setParentFragment(GameFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The board is a square as large as the smaller padded dimension. Example: side 320 gives
        // gap 320 / 32 = 10 and cellSize (320 - 5 * 10) / 4 = 67.5, so four cells and five gaps
        // fill exactly 320.
        float side = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        gap = side / (MainGame.SIZE * 8);
        cellSize = (side - gap * (MainGame.SIZE + 1)) / MainGame.SIZE;
        // Centres the square in the space left over along the longer axis.
        boardLeft = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - side) / 2;
        boardTop = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - side) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = cellSize * MainGame.SIZE + gap * (MainGame.SIZE + 1);
        rect.set(boardLeft, boardTop, boardLeft + side, boardTop + side);
        paint.setColor(BOARD_COLOR);
        canvas.drawRoundRect(rect, gap, gap, paint);
        for (int x = 0; x < MainGame.SIZE; x++) {
            for (int y = 0; y < MainGame.SIZE; y++) {
                float left = boardLeft + gap + x * (cellSize + gap);
                float top = boardTop + gap + y * (cellSize + gap);
                rect.set(left, top, left + cellSize, top + cellSize);
                int level = game.getLevel(x, y);
                paint.setColor(level == 0 ? EMPTY_CELL_COLOR : tileColor(level));
                canvas.drawRoundRect(rect, gap / 2, gap / 2, paint);
                if (level != 0) {
                    drawName(canvas, game.getArtist(x, y).getName(), rect);
                }
            }
        }
        if (game.isGameOver()) {
            rect.set(boardLeft, boardTop, boardLeft + side, boardTop + side);
            paint.setColor(GAME_OVER_COLOR);
            canvas.drawRoundRect(rect, gap, gap, paint);
        }
    }

    /**
     * A light colour per artist level, so the dark text stays readable on every tile.
     */
    private static int tileColor(int level) {
        // Hue steps 47 degrees per level and wraps at 360: level 1 gives 0, level 2 gives 47,
        // level 9 gives 376 % 360 = 16.
        return Color.HSVToColor(new float[]{(level - 1) * 47 % 360, 0.4f, 0.96f});
    }

    /**
     * Draws the name centred in one line, shrunk down to half size to fit, then ellipsized.
     */
    private void drawName(Canvas canvas, String name, RectF tile) {
        String text = name == null ? "" : name;
        float width = tile.width() - gap;
        // Example with cellSize 67.5 and gap 10: textSize 13.5 and width 57.5; a name measuring
        // 115 shrinks to 13.5 * 57.5 / 115 = 6.75, and a longer one stays at that half size and is
        // ellipsized.
        float textSize = cellSize / 5;
        textPaint.setTextSize(textSize);
        float measured = textPaint.measureText(text);
        if (measured > width) {
            textPaint.setTextSize(Math.max(textSize / 2, textSize * width / measured));
        }
        CharSequence shown = TextUtils.ellipsize(text, textPaint, width, TextUtils.TruncateAt.END);
        // ascent is negative, so this puts the middle of the text height on the tile's centre
        // line.
        float baseline = tile.centerY() - (textPaint.ascent() + textPaint.descent()) / 2;
        canvas.drawText(shown, 0, shown.length(), tile.centerX(), baseline, textPaint);
    }

    /**
     * A swipe of at least swipeDistance moves the tiles along its longer axis; a short touch that
     * stays within the touch slop is a tap on the tile under it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Ties between the axes go vertical; a touch that moves more than the slop but
                // less than swipeDistance does nothing.
                if (Math.max(Math.abs(dx), Math.abs(dy)) >= swipeDistance) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        game.move(dx > 0 ? MainGame.RIGHT : MainGame.LEFT);
                    } else {
                        game.move(dy > 0 ? MainGame.DOWN : MainGame.UP);
                    }
                } else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop
                        && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                    tap(downX, downY);
                }
                break;
        }
        // Returning true for ACTION_DOWN is what keeps the following ACTION_UP coming to this
        // view.
        return true;
    }

    private void tap(float x, float y) {
        // Each cell owns half of the gap on both sides, so a boundary lies mid-gap. Example with
        // boardLeft 0, gap 10, cellSize 67.5: x 80 gives 75 / 77.5, cell 0; x 83 gives 78 / 77.5,
        // cell 1. floor, not a cast, keeps points left of the board negative so the range check
        // rejects them.
        int cellX = (int) Math.floor((x - boardLeft - gap / 2) / (cellSize + gap));
        int cellY = (int) Math.floor((y - boardTop - gap / 2) / (cellSize + gap));
        if (cellX < 0 || cellY < 0 || cellX >= MainGame.SIZE || cellY >= MainGame.SIZE) {
            return;
        }
        ArtistDb artist = game.getArtist(cellX, cellY);
        if (artist != null && parentFragment != null) {
            parentFragment.startPlayingArtist(artist);
        }
    }
}

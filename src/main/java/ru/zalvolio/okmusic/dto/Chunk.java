package ru.zalvolio.okmusic.dto;

/**
 * Paging position of a list answer: where the page starts, how many items it holds and whether
 * more items follow it.
 */
public class Chunk {

    private int start;

    private int count;

    private boolean more;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }
}

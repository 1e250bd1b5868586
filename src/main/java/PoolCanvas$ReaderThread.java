class PoolCanvas$ReaderThread extends Thread {

    private PoolCanvas canvas;

    public final void run() {
        // All reading work happens in PoolCanvas.runReader for this canvas.
        PoolCanvas.runReader(canvas);
    }
}

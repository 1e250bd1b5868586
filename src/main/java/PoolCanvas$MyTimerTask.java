import java.util.TimerTask;

class PoolCanvas$MyTimerTask extends TimerTask {

    /**
     * Does nothing, so scheduling this task has no effect.
     */
    public final void run() {
    }
}

package raltavio.raltavio;

/** The competition status of a diver. */
public enum DiverCompStatus {
    STOPPED,
    READY,
    STARTED,
    DONE
}

package app.norrevik.kit

/** The in-app manual: tracks of steps. */
object Training {
    /**
     * TrainingStore looks step ids up across all tracks, and the first match wins.
     */
    class Step(val id: String, val title: String, val line: String)
    class Track(val id: String, val title: String, val steps: List<Step>)
}

// Stand-in for ML Kit pose detection (no registry serves it): what the base and the accurate detectors' options share.
package com.google.mlkit.vision.pose;

public abstract class PoseDetectorOptionsBase {
}

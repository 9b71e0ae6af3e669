/*
 * Builds a demonstration scene: createAnimation fills an Animation with 1000 random spatial values
 * over a 120-second series, and createTimeline places it in a world and animates the camera's
 * viewing distance. The single-argument timeline overload generates a fresh random animation on
 * each call.
 */
package com.galbenia.ui;

import com.galbenia.arrange.ArrangementCameraPresets;
import com.galbenia.audio.ui.SpatioTemporalUserExperience;
import com.galbenia.camera.TrackballCamera;
import com.galbenia.viewer.RingsViewerWorld;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.util.Duration;

import org.galbenia.algebra.Vector;
import org.galbenia.color.ShadableSurface;
import org.galbenia.space.Animation;
import org.galbenia.spatial.SpatialTimeseries;
import org.galbenia.spatial.SpatialValue;
import org.galbenia.spatial.TemporalSpatialContext;

public abstract class SceneApp extends FXApp implements ArrangementCameraPresets {
    protected Animation<ShadableSurface> createAnimation() {
        Animation<ShadableSurface> animation = new Animation<>();
        // The series is selected first, and updateScene then fills the animation with it.
        SpatioTemporalUserExperience spatial = new SpatioTemporalUserExperience(animation, new TemporalSpatialContext());
        spatial.selected(new SpatialTimeseries() {
            double duration = 120.0;

            @Override
            public String getKey() { return ""; }

            @Override
            public List<SpatialValue> elements(TemporalSpatialContext context) {
                // For each i: freq lies in [0, 1), value in [0, 100), and time falls inside the
                // 120-second duration; the fourth argument to position cycles through 0 to 9.
                return IntStream.range(0, 1000).mapToObj(i -> {
                    double freq = Math.random();
                    double value = 100.0 * Math.random();
                    double time = getDuration(context) * Math.random();
                    Vector position = context.position(context.getSecondsToTime().applyAsDouble(time), 0.0, i % 10, freq, true);
                    // The magnitude is log(1 + value), so it lies in [0, about 4.6), and the third
                    // argument, 1 - freq, lies in (0, 1].
                    return new SpatialValue(position, Math.log(1.0 + value), 1.0 - freq, true, true);
                }).collect(Collectors.toList());
            }

            @Override
            public double getDuration(TemporalSpatialContext context) { return duration; }

            @Override
            public boolean isEmpty() { return false; }
        });

        spatial.updateScene();
        return animation;
    }

    protected Timeline createTimeline(RingsViewerWorld world, double duration) {
        return createTimeline(world, createAnimation(), duration);
    }

    protected Timeline createTimeline(RingsViewerWorld world, Animation<ShadableSurface> animation, double duration) {
        world.setScene(animation);

        // Assumes the world's active camera is a TrackballCamera; the preset is applied before the
        // key frames are added.
        TrackballCamera camera = positionCamera((TrackballCamera) world.getActiveCamera());

        Timeline timeline = new Timeline();

        // The distance reaches -280 at 0.75 seconds and then moves to 1000 at the given number of
        // minutes; for example, a duration of 2 gives a zoom-out that lasts about 1 minute 59
        // seconds.
        KeyValue zoomIn = new KeyValue(camera.viewingDistanceProperty(), -280);
        KeyValue zoomAway = new KeyValue(camera.viewingDistanceProperty(), 1000);
        timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(0.75), zoomIn));
        timeline.getKeyFrames().add(new KeyFrame(Duration.minutes(duration), zoomAway));
        return timeline;
    }
}

/*
 * Holds two preview composables for BasSensorMiniView as static lambdas that are built once, when
 * the class loads. Each field wraps one static method with composableLambdaInstance under a fixed
 * key, and that method passes the same key to traceEventStart. Both methods record source
 * information and skip when the composer allows it. Otherwise they render BasSensorMiniView with
 * null, zero and false arguments between optional trace calls, and both pass identical arguments.
 * The getters hand out the stored lambdas.
 */
package com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Preview content for BasSensorMiniView. */
public final class ComposableSingletons$BasSensorMiniViewKt {
    /**
     * Shared instance for reaching the getters, which read only static fields.
     */
    public static final ComposableSingletons$BasSensorMiniViewKt INSTANCE = new ComposableSingletons$BasSensorMiniViewKt();
    /**
     * Key -60876723 is also the key that firstPreview gives to traceEventStart.
     */
    private static Function2<Composer, Integer, Unit> lambda$$60876723 = (Function2) ComposableLambdaKt.composableLambdaInstance(-60876723,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$BasSensorMiniViewKt::firstPreview);
    /**
     * Same pattern for secondPreview, with key 965408622.
     */
    private static Function2<Composer, Integer, Unit> lambda$965408622 = (Function2) ComposableLambdaKt.composableLambdaInstance(965408622,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$BasSensorMiniViewKt::secondPreview);

    static final Unit firstPreview(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C199@7327L19:BasSensorMiniView.kt#djt9pn");
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0b0011) == 0b0010 && composer.getSkipping()) {
            // For example, changed 2 lands here when skipping is allowed; changed 0, 1 or 3 always
            // renders.
            composer.skipToGroupEnd();
        } else {
            // Trace start and end are paired, and both run only while a trace is active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-60876723, changed, -1,
                        "com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.ComposableSingletons$BasSensorMiniViewKt.lambda$-60876723.<anonymous> (BasSensorMiniView.kt:199)");
            }
            // 0b0011_1111 sets the six low bits, one for each value passed before the composer;
            // none of those values carries real data.
            BasSensorMiniViewKt.BasSensorMiniView(null, null, 0.0, false, 0.0, 0, composer, 0b0000, 0b0011_1111);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    static final Unit secondPreview(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C207@7510L19:BasSensorMiniView.kt#djt9pn");
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0b0011) == 0b0010 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(965408622, changed, -1,
                        "com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.ComposableSingletons$BasSensorMiniViewKt.lambda$965408622.<anonymous> (BasSensorMiniView.kt:207)");
            }
            BasSensorMiniViewKt.BasSensorMiniView(null, null, 0.0, false, 0.0, 0, composer, 0b0000, 0b0011_1111);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the same lambda object on every call.
     */
    public final Function2<Composer, Integer, Unit> getLambda$_60876723$app_directDebug() {
        return lambda$$60876723;
    }

    public final Function2<Composer, Integer, Unit> getLambda$965408622$app_directDebug() {
        return lambda$965408622;
    }
}

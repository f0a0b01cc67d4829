/*
 * Holds two preview composables for BgsSensorMiniView as static lambdas that are built once, when
 * the class loads. Each field wraps one static method with composableLambdaInstance under a fixed
 * key, and that method reuses the key in traceEventStart. Both methods record source information
 * and skip when the composer allows it. Otherwise they render BgsSensorMiniView between optional
 * trace calls. The two previews differ only in the boolean argument and the two integers that
 * follow the composer. The getters hand out the stored lambdas.
 */
package com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Preview content for BgsSensorMiniView. */
public final class ComposableSingletons$BgsSensorMiniViewKt {
    /**
     * Shared instance for reaching the getters, which read only static fields.
     */
    public static final ComposableSingletons$BgsSensorMiniViewKt INSTANCE = new ComposableSingletons$BgsSensorMiniViewKt();
    /**
     * Key -2136257447 matches the one that firstPreview passes to traceEventStart.
     */
    private static Function2<Composer, Integer, Unit> lambda$$2136257447 = (Function2) ComposableLambdaKt.composableLambdaInstance(-2136257447,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$BgsSensorMiniViewKt::firstPreview);
    /**
     * Key 1060002862 matches the one used in secondPreview.
     */
    private static Function2<Composer, Integer, Unit> lambda$1060002862 = (Function2) ComposableLambdaKt.composableLambdaInstance(1060002862,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$BgsSensorMiniViewKt::secondPreview);

    static final Unit firstPreview(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C139@4881L19:BgsSensorMiniView.kt#djt9pn");
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0b0011) == 0b0010 && composer.getSkipping()) {
            // For example, changed 2 lands here when skipping is allowed; changed 0, 1 or 3 always
            // renders.
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-2136257447, changed, -1,
                        "com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.ComposableSingletons$BgsSensorMiniViewKt.lambda$-2136257447.<anonymous> (BgsSensorMiniView.kt:139)");
            }
            // Every value is null, zero or false, and 0b0011_1111 sets the six low bits, one for
            // each value before the composer.
            BgsSensorMiniViewKt.BgsSensorMiniView(null, null, 0.0, false, 0.0, 0, composer, 0b0000, 0b0011_1111);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    static final Unit secondPreview(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C147@5064L32:BgsSensorMiniView.kt#djt9pn");
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0b0011) == 0b0010 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1060002862, changed, -1,
                        "com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.ComposableSingletons$BgsSensorMiniViewKt.lambda$1060002862.<anonymous> (BgsSensorMiniView.kt:147)");
            }
            // Unlike firstPreview, this call passes true as the fourth value. In the last integer,
            // 0b0011_0111, bit 3 is clear, and the integer before it becomes 0b1100_0000_0000
            // instead of zero.
            BgsSensorMiniViewKt.BgsSensorMiniView(null, null, 0.0, true, 0.0, 0, composer, 0b1100_0000_0000, 0b0011_0111);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the same firstPreview lambda object on every call.
     */
    public final Function2<Composer, Integer, Unit> getLambda$_2136257447$app_directDebug() {
        return lambda$$2136257447;
    }

    public final Function2<Composer, Integer, Unit> getLambda$1060002862$app_directDebug() {
        return lambda$1060002862;
    }
}

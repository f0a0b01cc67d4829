/*
 * Holds two preview composables for HlsSensorMiniView as static lambdas that are built once, when
 * the class loads. Each field wraps one static method with composableLambdaInstance under a fixed
 * key, and that method passes the same key to traceEventStart. Both methods record source
 * information and skip when the composer allows it. Otherwise they render HlsSensorMiniView
 * between optional trace calls. The first preview passes only null, zero and false values. The
 * second preview supplies sample data and true. The getters hand out the stored lambdas.
 */
package com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.gardato.arnavisensorconfigurator.data.HlsDeviceMiniData;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Preview content for HlsSensorMiniView. */
public final class ComposableSingletons$HlsSensorMiniViewKt {
    /**
     * Shared instance for reaching the getters, which read only static fields.
     */
    public static final ComposableSingletons$HlsSensorMiniViewKt INSTANCE = new ComposableSingletons$HlsSensorMiniViewKt();
    /**
     * Key -914722857 is also the key that firstPreview gives to traceEventStart.
     */
    private static Function2<Composer, Integer, Unit> lambda$$914722857 = (Function2) ComposableLambdaKt.composableLambdaInstance(-914722857,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$HlsSensorMiniViewKt::firstPreview);
    /**
     * Key 492113422 pairs with the traceEventStart call in secondPreview.
     */
    private static Function2<Composer, Integer, Unit> lambda$492113422 = (Function2) ComposableLambdaKt.composableLambdaInstance(492113422,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$HlsSensorMiniViewKt::secondPreview);

    static final Unit firstPreview(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C195@7154L19:HlsSensorMiniView.kt#djt9pn");
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0b0011) == 0b0010 && composer.getSkipping()) {
            // For example, changed 2 lands here when skipping is allowed; changed 0, 1 or 3 always
            // renders.
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-914722857, changed, -1,
                        "com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.ComposableSingletons$HlsSensorMiniViewKt.lambda$-914722857.<anonymous> (HlsSensorMiniView.kt:195)");
            }
            // 0b0011_1111 sets the six low bits, one for each value before the composer, and none
            // of those values carries real data.
            HlsSensorMiniViewKt.HlsSensorMiniView(null, null, 0.0, false, 0.0, 0, composer, 0b0000, 0b0011_1111);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    static final Unit secondPreview(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C203@7337L99:HlsSensorMiniView.kt#djt9pn");
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0b0011) == 0b0010 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(492113422, changed, -1,
                        "com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.ComposableSingletons$HlsSensorMiniViewKt.lambda$492113422.<anonymous> (HlsSensorMiniView.kt:203)");
            }
            // This call passes HlsDeviceMiniData(23.0) second and true fourth. Bits 1 and 3, which
            // are those two positions, are clear in 0b0011_0101. As in the other previews that
            // pass true, the preceding integer is 0b1100_0000_0000.
            HlsSensorMiniViewKt.HlsSensorMiniView(
                    null,
                    new HlsDeviceMiniData(23.0),
                    0.0,
                    true,
                    0.0,
                    0,
                    composer,
                    0b1100_0000_0000,
                    0b0011_0101
            );
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the same firstPreview lambda object on every call.
     */
    public final Function2<Composer, Integer, Unit> getLambda$_914722857$app_directDebug() {
        return lambda$$914722857;
    }

    public final Function2<Composer, Integer, Unit> getLambda$492113422$app_directDebug() {
        return lambda$492113422;
    }
}

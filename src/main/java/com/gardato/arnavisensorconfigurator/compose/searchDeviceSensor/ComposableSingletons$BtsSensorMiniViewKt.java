/*
 * Holds two preview composables for BtsSensorMiniView as static lambdas that are built once, when
 * the class loads. Each field wraps one static method with composableLambdaInstance under a fixed
 * key, and that method passes the same key to traceEventStart. Both methods record source
 * information and skip when the composer allows it. Otherwise they render BtsSensorMiniView with
 * null, zero and false arguments between optional trace calls. Both previews pass identical
 * arguments. The getters hand out the stored lambdas.
 */
package com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Preview content for BtsSensorMiniView. */
public final class ComposableSingletons$BtsSensorMiniViewKt {
    /**
     * Shared instance for reaching the getters, which read only static fields.
     */
    public static final ComposableSingletons$BtsSensorMiniViewKt INSTANCE = new ComposableSingletons$BtsSensorMiniViewKt();
    /**
     * Key -906292621 is also the key that firstPreview gives to traceEventStart.
     */
    private static Function2<Composer, Integer, Unit> lambda$$906292621 = (Function2) ComposableLambdaKt.composableLambdaInstance(-906292621,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$BtsSensorMiniViewKt::firstPreview);
    /**
     * Key 549129166 pairs with the traceEventStart call in secondPreview.
     */
    private static Function2<Composer, Integer, Unit> lambda$549129166 = (Function2) ComposableLambdaKt.composableLambdaInstance(549129166,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$BtsSensorMiniViewKt::secondPreview);

    static final Unit firstPreview(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C183@6870L19:BtsSensorMiniView.kt#djt9pn");
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0b0011) == 0b0010 && composer.getSkipping()) {
            // For example, changed 2 lands here when skipping is allowed; changed 0, 1 or 3 always
            // renders.
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-906292621, changed, -1,
                        "com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.ComposableSingletons$BtsSensorMiniViewKt.lambda$-906292621.<anonymous> (BtsSensorMiniView.kt:183)");
            }
            // 0b0011_1111 sets the six low bits, one for each value before the composer, and none
            // of those values carries real data.
            BtsSensorMiniViewKt.BtsSensorMiniView(null, null, 0.0, false, 0.0, 0, composer, 0b0000, 0b0011_1111);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    static final Unit secondPreview(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C191@7053L19:BtsSensorMiniView.kt#djt9pn");
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0b0011) == 0b0010 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(549129166, changed, -1,
                        "com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.ComposableSingletons$BtsSensorMiniViewKt.lambda$549129166.<anonymous> (BtsSensorMiniView.kt:191)");
            }
            // Identical to the call in firstPreview, so both previews render the same content.
            BtsSensorMiniViewKt.BtsSensorMiniView(null, null, 0.0, false, 0.0, 0, composer, 0b0000, 0b0011_1111);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the same firstPreview lambda object on every call.
     */
    public final Function2<Composer, Integer, Unit> getLambda$_906292621$app_directDebug() {
        return lambda$$906292621;
    }

    public final Function2<Composer, Integer, Unit> getLambda$549129166$app_directDebug() {
        return lambda$549129166;
    }
}

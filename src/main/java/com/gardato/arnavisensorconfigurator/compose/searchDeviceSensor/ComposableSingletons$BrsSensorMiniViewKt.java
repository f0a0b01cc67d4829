/*
 * Holds two preview composables for BrsSensorMiniView as static lambdas that are built once, when
 * the class loads. Each field wraps one static method with composableLambdaInstance under a fixed
 * key, and that method passes the same key to traceEventStart. Both methods record source
 * information and skip when the composer allows it. Otherwise they render BrsSensorMiniView with
 * null and zero arguments between optional trace calls. Unlike the sibling views, this view takes
 * no boolean. Both previews pass identical arguments.
 */
package com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Preview content for BrsSensorMiniView. */
public final class ComposableSingletons$BrsSensorMiniViewKt {
    /**
     * Shared instance for reaching the getters, which read only static fields.
     */
    public static final ComposableSingletons$BrsSensorMiniViewKt INSTANCE = new ComposableSingletons$BrsSensorMiniViewKt();
    /**
     * Key 1217156719 is also the key that firstPreview gives to traceEventStart.
     */
    private static Function2<Composer, Integer, Unit> lambda$$1217156719 = (Function2) ComposableLambdaKt.composableLambdaInstance(1217156719,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$BrsSensorMiniViewKt::firstPreview);
    /**
     * Key 1949253518 pairs with the traceEventStart call in secondPreview.
     */
    private static Function2<Composer, Integer, Unit> lambda$1949253518 = (Function2) ComposableLambdaKt.composableLambdaInstance(1949253518,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$BrsSensorMiniViewKt::secondPreview);

    static final Unit firstPreview(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C155@5566L19:BrsSensorMiniView.kt#djt9pn");
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0b0011) == 0b0010 && composer.getSkipping()) {
            // For example, changed 2 lands here when skipping is allowed; changed 0, 1 or 3 always
            // renders.
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1217156719, changed, -1,
                        "com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.ComposableSingletons$BrsSensorMiniViewKt.lambda$1217156719.<anonymous> (BrsSensorMiniView.kt:155)");
            }
            // Five values come before the composer here, none of them a boolean, and 0b0001_1111
            // sets exactly the five low bits.
            BrsSensorMiniViewKt.BrsSensorMiniView(null, null, 0.0, 0.0, 0, composer, 0b0000, 0b0001_1111);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    static final Unit secondPreview(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C163@5749L19:BrsSensorMiniView.kt#djt9pn");
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0b0011) == 0b0010 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1949253518, changed, -1,
                        "com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.ComposableSingletons$BrsSensorMiniViewKt.lambda$1949253518.<anonymous> (BrsSensorMiniView.kt:163)");
            }
            // Identical to the call in firstPreview, so both previews render the same content.
            BrsSensorMiniViewKt.BrsSensorMiniView(null, null, 0.0, 0.0, 0, composer, 0b0000, 0b0001_1111);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the same firstPreview lambda object on every call.
     */
    public final Function2<Composer, Integer, Unit> getLambda$1217156719$app_directDebug() {
        return lambda$$1217156719;
    }

    public final Function2<Composer, Integer, Unit> getLambda$1949253518$app_directDebug() {
        return lambda$1949253518;
    }
}

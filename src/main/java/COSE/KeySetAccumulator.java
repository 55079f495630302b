package COSE;

import j$.util.function.BiConsumer;
import j$.util.function.BiConsumer$_CC;

/**
 * Stateless BiConsumer that folds one OneKey into a KeySet; the shared INSTANCE serves every
 * caller.
 */
public final class KeySetAccumulator implements BiConsumer<KeySet, OneKey> {

    public static final KeySetAccumulator INSTANCE = new KeySetAccumulator();

    private KeySetAccumulator() {
    }

    @Override
    public final void accept(KeySet t, OneKey u) {
        KeySetCollector._lambda$accumulator$0(t, u);
    }

    @Override
    public BiConsumer<KeySet, OneKey> andThen(BiConsumer<? super KeySet, ? super OneKey> after) {
        // Chains through the desugared default so after runs only once this consumer returns
        // normally.
        return BiConsumer$_CC.$default$andThen(this, after);
    }

}

package COSE;

import java.util.function.BiConsumer;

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
        t.add(u);
    }

    @Override
    public BiConsumer<KeySet, OneKey> andThen(BiConsumer<? super KeySet, ? super OneKey> after) {
        // Chains through the interface default so after runs only once this consumer returns
        // normally.
        return BiConsumer.super.andThen(after);
    }

}

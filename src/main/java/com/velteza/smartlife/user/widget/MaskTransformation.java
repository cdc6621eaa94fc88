/*
 * Masks a password-style field by showing the first character of a chosen mask string in place of
 * every source character. The framework asks for the transformation, which wraps the source in
 * MaskedText. Length and subsequences follow the source, so only the characters shown change.
 */
package com.velteza.smartlife.user.widget;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class MaskTransformation extends PasswordTransformationMethod {
    String mask;

    public MaskTransformation(String transformation) {
        mask=transformation;
    }

    @Override
    public CharSequence getTransformation(final CharSequence source, final View view) {
        return new MaskedText(source);
    }

    private class MaskedText implements CharSequence {
        private CharSequence source;
        public MaskedText(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(final int index) {

                // Every position returns the same character, so the index is ignored and the
                // source text is never read here.
                return mask.charAt(0);
        }

        @Override
        public CharSequence subSequence(final int start, final int end) {
            return new MaskedText(source.subSequence(start, end));
        }
    }
}

/*
 * Pairs a section title with the options shown beneath it.
 */
package dev.refine.config.gui;

import dev.refine.config.option.Option;

public record OptionBlock(String title, Option<?>[] options) {
}

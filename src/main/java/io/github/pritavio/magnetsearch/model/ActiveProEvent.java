/*
 * An empty class; only its type carries meaning.
 */
package io.github.pritavio.magnetsearch.model;

public class ActiveProEvent {
}

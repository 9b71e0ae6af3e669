/*
 * A genome: the parameters that, projected onto a scene, choose its variable parts. Populations of
 * genomes are rendered and compared; the signature tells genomes apart.
 */
package org.galbenia.heredity;

/**
 * Parameters of a variation.
 *
 * @param <T> the type of the parameters
 */
public interface Genome<T> {
	/** The parameters. */
	T getParameters();

	/** A string that is equal for genomes with equal parameters. */
	String signature();
}

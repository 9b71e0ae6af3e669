/*
 * The output a finished job hands to its output consumer: which task produced it and the text it
 * produced.
 */
package org.galbenia.io;

/**
 * Output of one job.
 */
public class JobOutput {
	private final String taskId;
	private final String output;

	/**
	 * @param taskId the task that produced the output
	 * @param output the output text
	 */
	public JobOutput(String taskId, String output) {
		this.taskId = taskId;
		this.output = output;
	}

	/** @return the task that produced the output */
	public String getTaskId() { return taskId; }

	/** @return the output text */
	public String getOutput() { return output; }
}

/*
 * The base of jobs that work in a git working copy. It keeps the job's settings in an ordered map
 * (what the job's wire form carries, text values base64-encoded where they may hold any
 * characters), prepares the working copy before the work runs (clone the repository when the
 * directory holds none, set the committer, check out the target branch from origin or from the
 * base branch), and offers the commit, push and git views the gates need. The job's future is
 * completed when the work ends, exceptionally when it failed.
 */
package io.flowtree.jobs;

import io.flowtree.git.GitOperations;
import io.flowtree.job.Job;
import io.flowtree.job.JobCodec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.JobOutput;
import org.galbenia.util.KeyUtils;

/**
 * A job that edits a git working copy.
 */
public abstract class GitManagedJob implements Job, JobCodec.Encodable, ConsoleFeatures {
	/** System property the container worker sets to the app root. */
	public static final String WORKING_DIRECTORY_PROPERTY = "flowtree.workingDirectory";

	private final Map<String, String> properties = new LinkedHashMap<>();
	private final CompletableFuture<Void> future = new CompletableFuture<>();
	private Consumer<JobOutput> outputConsumer;
	private ExecutorService executorService;

	/** Creates an empty job, as the wire decoder does. */
	protected GitManagedJob() { }

	/**
	 * @param taskId the task the job belongs to
	 */
	protected GitManagedJob(String taskId) {
		putProperty("taskId", taskId);
		putProperty("jobId", taskId + "-" + KeyUtils.generateKey());
	}

	// ---- Encoding helpers ----

	/**
	 * @param text any text, or null
	 * @return its base64 form (UTF-8), or null for null
	 */
	public static String base64Encode(String text) {
		return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param encoded base64 text, or null
	 * @return the decoded text, or null for null or text that is not base64
	 */
	public static String base64Decode(String encoded) {
		if (encoded == null) return null;
		try {
			return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// ---- Settings ----

	/**
	 * Stores a setting; a null value removes it. Subclasses mirror their own keys in
	 * {@link #applySetting}.
	 */
	@Override
	public void set(String key, String value) {
		putProperty(key, value);
		applySetting(key, value);
	}

	/**
	 * Stores a setting without offering it to {@link #applySetting}; the sink of the wire config
	 * groups, which already hold the value.
	 *
	 * @param key the key
	 * @param value the value, or null to remove it
	 */
	protected void putProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	/**
	 * Mirrors a setting read from the wire into a subclass's own state.
	 *
	 * @param key the key
	 * @param value the value, or null
	 */
	protected void applySetting(String key, String value) { }

	@Override
	public String get(String key) {
		return properties.get(key);
	}

	@Override
	public Map<String, String> wireProperties() {
		return new LinkedHashMap<>(properties);
	}

	@Override
	public String getTaskId() { return get("taskId"); }

	/** @return the job's own id */
	public String getJobId() { return get("jobId"); }

	/** @return the description, or null */
	public String getDescription() { return base64Decode(get("desc")); }

	/** @param description the description */
	public void setDescription(String description) { set("desc", base64Encode(description)); }

	/**
	 * @return the working copy: the configured one, else the container's app root, else the
	 *         default workspace path
	 */
	public String getWorkingDirectory() {
		String dir = base64Decode(get("workDir"));
		if (dir == null || dir.isEmpty()) dir = System.getProperty(WORKING_DIRECTORY_PROPERTY);
		if (dir == null || dir.isEmpty()) dir = getDefaultWorkspacePath();
		return dir;
	}

	/** @param dir the working copy */
	public void setWorkingDirectory(String dir) { set("workDir", base64Encode(dir)); }

	/** @return the repository to clone, or null */
	public String getRepoUrl() { return base64Decode(get("repoUrl")); }

	/** @param url the repository to clone */
	public void setRepoUrl(String url) { set("repoUrl", base64Encode(url)); }

	/** @return the fallback working copy, or null */
	public String getDefaultWorkspacePath() { return base64Decode(get("defaultWsPath")); }

	/** @param path the fallback working copy */
	public void setDefaultWorkspacePath(String path) { set("defaultWsPath", base64Encode(path)); }

	/** @return the branch the job commits on, or null to stay on the checked-out branch */
	public String getTargetBranch() { return base64Decode(get("branch")); }

	/** @param branch the branch the job commits on */
	public void setTargetBranch(String branch) { set("branch", base64Encode(branch)); }

	/** @return the branch a new target branch starts from, or null */
	public String getBaseBranch() { return base64Decode(get("baseBranch")); }

	/** @param branch the branch a new target branch starts from */
	public void setBaseBranch(String branch) { set("baseBranch", base64Encode(branch)); }

	/** @return whether the commit is pushed to origin; true unless set otherwise */
	public boolean isPushToOrigin() { return !"false".equals(get("push")); }

	/** @param push whether the commit is pushed to origin */
	public void setPushToOrigin(boolean push) { set("push", String.valueOf(push)); }

	/** @return the committer name, or null */
	public String getGitUserName() { return base64Decode(get("gitUserName")); }

	/** @param name the committer name */
	public void setGitUserName(String name) { set("gitUserName", base64Encode(name)); }

	/** @return the committer email, or null */
	public String getGitUserEmail() { return base64Decode(get("gitUserEmail")); }

	/** @param email the committer email */
	public void setGitUserEmail(String email) { set("gitUserEmail", base64Encode(email)); }

	// ---- Job plumbing ----

	@Override
	public CompletableFuture<Void> getCompletableFuture() { return future; }

	@Override
	public void setExecutorService(ExecutorService executor) { this.executorService = executor; }

	/** @return the executor handed in by the runner, or null */
	protected ExecutorService getExecutorService() { return executorService; }

	@Override
	public void setOutputConsumer(Consumer<JobOutput> consumer) { this.outputConsumer = consumer; }

	@Override
	public Consumer<JobOutput> getOutputConsumer() { return outputConsumer; }

	/**
	 * Hands an output to the consumer, if one is set.
	 *
	 * @param output the output
	 */
	protected void emit(JobOutput output) {
		if (outputConsumer != null) outputConsumer.accept(output);
	}

	/**
	 * Prepares the working copy, runs {@link #doWork()}, and completes the future: normally when
	 * the work succeeded, exceptionally when it threw.
	 */
	@Override
	public void run() {
		try {
			prepareWorkingCopy();
			doWork();
			future.complete(null);
		} catch (Exception e) {
			warn("Job " + getJobId() + " failed: " + e.getMessage());
			future.completeExceptionally(e);
		}
	}

	/**
	 * The job's work, run in the prepared working copy.
	 *
	 * @throws Exception when the job fails
	 */
	protected abstract void doWork() throws Exception;

	// ---- Git ----

	/** @return git in the working copy */
	protected GitOperations git() {
		return new GitOperations(getWorkingDirectory(), null);
	}

	/** @return the gates' view of git in the working copy */
	public FileStager.GitOperations asGitOperations() {
		GitOperations git = git();
		return new FileStager.GitOperations() {
			@Override
			public int execute(String... args) throws IOException, InterruptedException {
				return git.execute(args);
			}

			@Override
			public String executeForStdoutOrNull(String... args) throws IOException, InterruptedException {
				GitOperations.Result r = git.executeForStdout(args);
				return r.succeeded() ? r.output() : null;
			}
		};
	}

	/**
	 * Clones the repository when the working directory holds none, sets the committer, and checks
	 * out the target branch (from origin when it exists there, else from the base branch).
	 *
	 * @throws IOException when a git step fails
	 * @throws InterruptedException when interrupted
	 */
	protected void prepareWorkingCopy() throws IOException, InterruptedException {
		String dir = getWorkingDirectory();
		if (dir == null || dir.isEmpty()) throw new IOException("The job has no working directory");
		File root = new File(dir);
		if (!new File(root, ".git").exists()) {
			String repo = getRepoUrl();
			if (repo == null) throw new IOException(dir + " is not a git working copy and no repository is set");
			File parent = root.getAbsoluteFile().getParentFile();
			if (parent != null) parent.mkdirs();
			new GitOperations(parent == null ? "." : parent.getPath(), null)
					.require("clone", "--quiet", repo, root.getAbsolutePath());
		}
		GitOperations git = git();
		if (getGitUserName() != null) git.require("config", "user.name", getGitUserName());
		if (getGitUserEmail() != null) git.require("config", "user.email", getGitUserEmail());

		String branch = getTargetBranch();
		if (branch == null || branch.isEmpty()) return;
		if (git.execute("remote", "get-url", "origin") == 0) git.execute("fetch", "--quiet", "origin");
		if (git.execute("rev-parse", "--verify", "--quiet", "origin/" + branch) == 0) {
			git.require("checkout", "--quiet", "-B", branch, "origin/" + branch);
		} else if (getBaseBranch() != null
				&& git.execute("rev-parse", "--verify", "--quiet", "origin/" + getBaseBranch()) == 0) {
			git.require("checkout", "--quiet", "-B", branch, "origin/" + getBaseBranch());
		} else {
			git.require("checkout", "--quiet", "-B", branch);
		}
	}

	/**
	 * @return the commit checked out, or null when the repository has none
	 */
	public String headCommit() {
		try {
			GitOperations.Result r = git().executeForStdout("rev-parse", "--verify", "--quiet", "HEAD");
			return r.succeeded() ? r.output().trim() : null;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Stages the given paths and commits them.
	 *
	 * @param paths repository-relative paths
	 * @param message the commit message
	 * @return the new commit
	 * @throws IOException when git fails
	 * @throws InterruptedException when interrupted
	 */
	protected String commit(List<String> paths, String message) throws IOException, InterruptedException {
		GitOperations git = git();
		for (String path : paths) git.require("add", "--all", "--", path);
		git.require("commit", "--quiet", "-m", message);
		return headCommit();
	}

	/**
	 * Pushes the checked-out commit to the target branch on origin.
	 *
	 * @throws IOException when the push fails
	 * @throws InterruptedException when interrupted
	 */
	protected void push() throws IOException, InterruptedException {
		git().require("push", "--quiet", "origin", "HEAD:refs/heads/" + getTargetBranch());
	}
}

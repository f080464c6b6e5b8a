/*
 * Wraps an Ant Project: the constructor initialises it, sets the base directory and parses the
 * build file into it, and targets then run by name or as the project default.
 */
package ca.pelvirex.test;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class Ant{
		private File buildFile;
		/**
		 * Package-private so Tester can add build listeners to it.
		 */
		Project project;

		public Ant(){
			this(new File("."), new File("build.xml"));
		}
		public Ant(File baseDir) throws BuildException{
			this(baseDir, new File(baseDir, "build.xml"));
		}
		public Ant(File baseDir, File buildFile) throws BuildException{
			this.buildFile = buildFile;
			this.project = new Project();
			project.init();
			project.setBaseDir(baseDir);
			ProjectHelper.getProjectHelper().parse(project, buildFile);
		}
		
		public File getBuildFile(){
			return buildFile;
		}
		public void runTarget(){
			runTarget(project.getDefaultTarget());
		}
		public void runTarget(String target){
			project.executeTarget(target);
		}
	}

// The workspace implementation behind the ResourcesPlugin stand-in (core.resources) and its resource handles:
// the files below a root folder (a folder below a project gets a file handle too), projects being the folders
// right below it.
package org.eclipse.core.resources;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IPath;

/**
 * Maps workspace paths onto folders below root, so a project stored outside that folder is never
 * found, unlike Eclipse, where a project may have its own location.
 */
class Workspace implements IWorkspace {

	private final Path root;

	Workspace(Path root) {
		this.root = root;
	}

	@Override
	public IWorkspaceRoot getRoot() {
		return new Root();
	}

	private IResource resource(IPath fullPath) {
		switch (fullPath.segmentCount()) {
		case 0:
			return new Root();
		case 1:
			return new Project(fullPath);
		default:
			return new File(fullPath);
		}
	}

	private abstract class Resource implements IResource {

		private final IPath fullPath;

		Resource(IPath fullPath) {
			this.fullPath = fullPath.makeAbsolute();
		}

		@Override
		public String getName() {
			return fullPath.segmentCount() == 0 ? "" : fullPath.lastSegment(); //$NON-NLS-1$
		}

		@Override
		public IPath getLocation() {
			return IPath.fromPath(root.resolve(fullPath.makeRelative().toOSString()));
		}

		@Override
		public IProject getProject() {
			return fullPath.segmentCount() == 0 ? null : new Project(fullPath.uptoSegment(1));
		}

		@Override
		public boolean exists() {
			// Asks the disk itself, where Eclipse answers from its workspace tree, which can
			// differ until that tree is refreshed.
			return Files.exists(getLocation().toPath());
		}
	}

	private class File extends Resource implements IFile {
		File(IPath fullPath) {
			super(fullPath);
		}
	}

	private class Project extends Resource implements IProject {
		Project(IPath fullPath) {
			super(fullPath);
		}
	}

	private class Root extends Resource implements IWorkspaceRoot {

		Root() {
			super(IPath.ROOT);
		}

		@Override
		public IFile getFileForLocation(IPath location) {
			Path path = location.toPath().toAbsolutePath().normalize();
			if (!path.startsWith(root) || root.relativize(path).getNameCount() < 2) {
				return null;
			}
			return new File(IPath.fromPath(root.relativize(path)));
		}

		@Override
		public IResource findMember(String path) {
			IResource member = resource(IPath.fromPortableString(path).makeAbsolute());
			return member.exists() ? member : null;
		}
	}
}

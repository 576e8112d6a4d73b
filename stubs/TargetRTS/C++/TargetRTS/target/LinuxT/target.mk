# Stand-in for the TargetRTS file target/LinuxT/target.mk (the maker's TargetRTS make system is not available):
# the target "LinuxT", Linux with threads.

TARGETCCFLAGS = $(DEFINE_TAG)_REENTRANT -pthread
TARGETLDFLAGS = -pthread

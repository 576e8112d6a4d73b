# Stand-in for the TargetRTS file config/LinuxT.x64-gcc-12.x/config.mk (the maker's TargetRTS make system is not
# available): the configuration "LinuxT.x64-gcc-12.x" (target LinuxT, library set x64-gcc-12.x), built with
# debugging information.

LIBSETCCEXTRA = $(DEBUG_TAG)

# Stand-in for the TargetRTS file libset/x64-gcc-12.x/libset.mk (the maker's TargetRTS make system is not
# available): the library set "x64-gcc-12.x", i.e. the GNU C++ compiler g++ with ar, writing make dependency
# files next to the objects.

CC = g++
LD = g++
AR_CMD = ar rcs
DEPEND_TAG = -MMD -MP

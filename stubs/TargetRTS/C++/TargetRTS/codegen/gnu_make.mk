# Stand-in for the TargetRTS file codegen/gnu_make.mk (the maker's TargetRTS make system is not available).
# The makefiles that the model compiler generates for GNU make set RTS_HOME, RTS_MKHOME, PLATFORM, THREADED and
# LIBRARY_SET, then include this file. It reads the fragments of the configuration and defines the macros that the
# generated rules use: CC, CC_HEAD, CC_TAIL, LD, LD_HEAD, LD_TAIL, LD_OUT, AR_CMD, INCLUDE_TAG, OBJ_EXT, DEP_EXT,
# LIB_EXT, EXEC_EXT, RMF, FEEDBACK. It holds no rules. There is no TargetRTS library to link with, so only
# Standalone (not TargetRTS) environments can be built.

TARGET = $(PLATFORM)$(THREADED)
CONFIG = $(TARGET).$(LIBRARY_SET)

# the same files, in the same order, as the model compiler scans (MakefileGenerator.scanTargetRTSMacroSettings)
include $(RTS_MKHOME)/libset/default.mk
include $(RTS_MKHOME)/libset/$(LIBRARY_SET)/libset.mk
include $(RTS_MKHOME)/target/$(TARGET)/target.mk
include $(RTS_MKHOME)/config/$(CONFIG)/config.mk

RTS_INCLUDES = $(INCLUDE_TAG)$(RTS_HOME)/config/$(CONFIG) $(INCLUDE_TAG)$(RTS_HOME)/libset/$(LIBRARY_SET) \
	$(INCLUDE_TAG)$(RTS_HOME)/target/$(TARGET) $(INCLUDE_TAG)$(RTS_HOME)/include

# compile: $(CC) $(CC_HEAD) <flags> <include paths> <file>.cpp $(CC_TAIL), in the target's rule
CC_HEAD = $(OBJECT_OPT) $(LIBSETCCFLAGS) $(LIBSETCCEXTRA) $(TARGETCCFLAGS) $(RTS_INCLUDES)
CC_TAIL = $(OBJOUT_OPT) $(OBJOUT_TAG)$@ $(DEPEND_TAG)

# link: $(LD) $(LD_HEAD) <objects and libraries> $(LD_TAIL)
LD_OUT = $@
LD_HEAD = $(EXEOUT_OPT) $(EXEOUT_TAG)$(LD_OUT) $(LIBSETLDFLAGS) $(TARGETLDFLAGS)
LD_TAIL = $(LIBSETLDEXTRA) $(TARGETLIBS)

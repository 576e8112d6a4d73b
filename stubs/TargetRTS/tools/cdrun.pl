# Stand-in for the RT tools script rsa_rt/tools/cdrun.pl (the maker's tools are not available).
# Usage: rtperl cdrun.pl <folder> <command> [<argument> ...]
# Runs the command in the folder and exits with its status. Generated makefiles call it as $(IN) <folder> ...
# to compile and archive the targets of other build folders from one batch makefile.
use strict;
use warnings;

die "usage: cdrun.pl <folder> <command> [<argument> ...]\n" unless @ARGV >= 2;
my $folder = shift @ARGV;
chdir $folder or die "cdrun.pl: cannot change to folder $folder: $!\n";
my $status = system { $ARGV[0] } @ARGV;
die "cdrun.pl: cannot run $ARGV[0]: $!\n" if $status == -1;
exit($status & 127 ? 1 : $status >> 8);

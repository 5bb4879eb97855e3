use strict; use warnings;
my $res = shift or die "usage: $0 <res dir>\n";
# API 30+ dirs need framework resources missing from the API 29 framework-res.apk
system("find '$res' -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v[3-9][0-9](-.*)?' -exec rm -rf {} +") == 0 or die;
my @files = split /\n/, `find '$res' -name '*.xml'`;
sub slurp { open my $h, '<', $_[0] or die "$_[0]: $!"; local $/; <$h> }
my %macro;  # <macro> is aapt2-only: inline @macro/NAME
for (grep { m{/values[^/]*/} } @files) { my $s = slurp($_); $macro{$1} = $2 while $s =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
for my $f (@files) {
  my $s = slurp($f); my $orig = $s;
  $s =~ s/[ \t]*<macro name="[^"]+">[^<]*<\/macro>\n?//g;
  for (1 .. 5) { last unless $s =~ s/\@macro\/([\w.]+)/$macro{$1} \/\/ die "$f: macro $1\n"/ge }
  $s =~ s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  $s =~ s/<attr (?:format="[^"]*" )?name="(android:[^"]+)"(?: format="[^"]*")?/<attr name="$1"/g;
  $s =~ s/<dimen name="([^"]+)">([-0-9.]+%p?)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
  $s =~ s/="\@id\//="\@+id\//g unless $f =~ m{/values[^/]*/};  # forward id references
  if ($s ne $orig) { open my $h, '>', $f or die; print $h $s; close $h }
}

// Runs at 'initialize' (gmavenplus), after Maven resolved every scope:
// 1. AAR -> class path: each <type>aar</type> dependency's classes.jar (and libs/*.jar) is extracted to target/aar/
//    and the project's own Artifact is pointed at it, so the Kotlin and Java compilers and surefire see it.
// 2. Resources: Debian's aapt packs src/main/AndroidManifest.xml, src/main/res and the AARs' res/ into
//    target/resources.ap_ (the resource package Robolectric loads) and writes the R classes of the app and of
//    each AAR package (one id space, as on a device) to target/generated-sources/r.
// 3. The source set: src/main/java and stubs/ are copied to target/build-sources, less build/excluded-sources.txt.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def outDir = new File(target, 'aar'); outDir.mkdirs()
def handler = new DefaultArtifactHandler('aar'); handler.addedToClasspath = true; handler.language = 'java'
def added = []
def resDirs = []; def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def name = "${a.groupId}-${a.artifactId}-${a.version}"
  def jar = new File(outDir, name + '.jar')
  def res = new File(target, "aar-res/${name}")
  new ZipFile(a.file).withCloseable { z ->
    z.entries().findAll { e -> e.name == 'classes.jar' || (e.name.startsWith('libs/') && e.name.endsWith('.jar')) }.each { e ->
      def lib = e.name.substring(e.name.lastIndexOf('/') + 1) - '.jar'
      def dest = e.name == 'classes.jar' ? jar : new File(outDir, name + '-libs-' + lib + '.jar')
      if (!dest.exists() || dest.lastModified() < a.file.lastModified()) { dest.withOutputStream { it << z.getInputStream(e) } }
      if (dest != jar) {
        def x = new DefaultArtifact(a.groupId, a.artifactId, a.version, a.scope, 'aar', 'libs-' + lib, handler)
        x.file = dest; added << x
      }
    }
    def resEntries = z.entries().findAll { e -> e.name.startsWith('res/') && !e.directory }
    def man = z.getEntry('AndroidManifest.xml')
    if (resEntries && man && a.artifactId != 'preference') {   // preference's res needs appcompat's; only its PreferenceManager is used
      resEntries.each { e ->
        def f = new File(res, e.name); f.parentFile.mkdirs()
        if (f.exists()) return
        if (e.name.endsWith('.xml')) {   // aapt2's short <id name=".."/> is aapt's <item type="id" name=".."/>;
          f.text = z.getInputStream(e).getText('UTF-8')   // android:lStar (API 31) is not in Debian's framework-res
            .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            .replaceAll(/<attr name="android:lStar"\s*\/>/, '').replaceAll(/\sandroid:lStar="[^"]*"/, '')
        } else { f.withOutputStream { it << z.getInputStream(e) } }
      }
      def m = z.getInputStream(man).text =~ /package\s*=\s*"([^"]+)"/
      if (m.find()) { resDirs << new File(res, 'res'); packages << m.group(1) }
    }
  }
  if (jar.exists()) { a.file = jar; a.artifactHandler = handler } else { log.warn("no classes.jar in " + a) }
}
if (added) { def all = new LinkedHashSet(project.artifacts); all.addAll(added); project.resolvedArtifacts = all }

// ---- resources ----
def gen = new File(project.properties['build.generated']); gen.deleteDir(); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-m', '-M', manifest.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk.path, '-J', gen.path]
def appRes = new File(base, 'src/main/res')
if (appRes.exists()) { cmd += ['-S', appRes.path] }
resDirs.each { cmd += ['-S', it.path] }
if (packages) { cmd += ['--extra-packages', packages.unique().join(':')] }
def p = cmd.execute(); def err = new StringBuffer(); p.consumeProcessErrorStream(err); p.inputStream.text
if (p.waitFor() != 0) { throw new RuntimeException('aapt failed:\n' + err) }
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\n" +
           "android_custom_package=ocean.nomad.survival.simulator\n"

// ---- the source set ----
def excluded = new File(base, 'build/excluded-sources.txt').readLines()*.trim().findAll { it && !it.startsWith('#') } as Set
def sources = new File(project.properties['build.sources']); sources.deleteDir(); sources.mkdirs()
[new File(base, 'src/main/java'), new File(base, 'stubs')].findAll { it.exists() }.each { root ->
  root.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = base.toPath().relativize(f.toPath()).toString()
    if (rel in excluded || !(f.name.endsWith('.java') || f.name.endsWith('.kt'))) return
    def dest = new File(sources, root.toPath().relativize(f.toPath()).toString()); dest.parentFile.mkdirs()
    dest.bytes = f.bytes
  }
}
log.info("AARs on the class path: ${project.artifacts.count { it.type == 'aar' }}; resource packages: ${packages.size()}; excluded sources: ${excluded.size()}")

import java.io.File;
import java.util.ArrayList;

import com.mathworks.installbundle.InstallBundleBuilder;

/**
 * Packs files and folders into an install bundle zip:
 * MakeBundle out.zip appName executable guid installDir icon logo version file-or-folder...
 */
public class MakeBundle {

    public static void main(String[] args) throws Exception {
        if (args.length < 9) {
            System.err.println("usage: MakeBundle <out.zip> <appName> <executable> <guid> <installDir> <icon> <logo> <version> <file-or-folder>...");
            System.exit(1);
        }
        File[] applicationFiles = new File[args.length - 8];
        for (int i = 8; i < args.length; i++) {
            // The library takes each file's parent as its root, which a bare relative name lacks.
            applicationFiles[i - 8] = new File(args[i]).getAbsoluteFile();
        }
        new InstallBundleBuilder(args[1], args[2], args[3], args[4], args[5], args[6], args[7], new ArrayList<Integer>())
                .setApplicationFiles(applicationFiles)
                .build()
                .write(new File(args[0]));
    }
}

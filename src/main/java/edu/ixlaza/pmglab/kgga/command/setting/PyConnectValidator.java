/*
 * Validates a socket address option by opening and immediately closing a PyConnection to it,
 * turning any failure into a ParameterException that explains how to set up the Python service.
 * The enum's single constant serves as a shared stateless validator. The main method is a
 * standalone demonstration that validates port 6400 and then evaluates a few numpy expressions
 * remotely.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.validator.IValidator;
import edu.ixlaza.pmglab.pyserve.PyConnection;
import edu.ixlaza.pmglab.pyserve.PyServeException;

import java.net.InetSocketAddress;

public enum PyConnectValidator implements IValidator<InetSocketAddress> {
    INSTANCE;

    @Override
    public void validate(String name, InetSocketAddress address) throws ParameterException {
        // The probe succeeds only if the connection can be opened; nothing is sent before it is
        // closed again.
        try {
            PyConnection conn = new PyConnection(address.getHostName(), address.getPort());
            conn.close();
        } catch (Exception | Error e) {
            throw new ParameterException("Unable to connect to PyServe on " + address + ", please check if PyServe is started on the corresponding port.\n" +
                    "If PyServe service is not available on your device, you can install it with the following steps:\n" +
                    "1. Install Docker service, please refer to official guide at https://docs.docker.com/desktop/\n" +
                    "2. Write the following text file (named Dockerfile):\n" +
                    "    FROM continuumio/miniconda3\n    RUN conda install jupyter -y --quiet && mkdir -p /opt/notebooks\n    COPY ./pyserve.py /pyserve.py\n    EXPOSE 6400 6401\n    CMD nohup jupyter notebook --notebook-dir=/opt/notebooks --ip='*' --port=6401 --NotebookApp.token='' --NotebookApp.password='' --no-browser --allow-root & python /pyserve.py\n" +
                    "3. Build the Docker image named 'pyserve' using the following command: \n    docker build -t pyserve -f Dockerfile .\n" +
                    "4. Start the PyServe service using the following command: \n    docker run --rm -p 6400:6400 -p 6401:6401 -m 8g -d pyserve\n" +
                    "Here, port 6400 on the local machine is mapped to the PyServe service within the Docker container, and port 6401 is mapped to Jupyter within the Docker container (you can access Jupyter in your browser at 127.0.0.1:6401), '-m 8g' specifies the memory allocation for the Docker container.", e);
        }
    }

    /**
     * Demo: for the array 1 to 6 numpy gives mean 3.5 and, with its default population formula,
     * std = sqrt(17.5/6) ≈ 1.708, which getValue then prints.
     */
    public static void main(String[] args) throws PyServeException {
        PyConnectValidator.INSTANCE.validate("-py", new InetSocketAddress(6400));
        PyConnection connection = new PyConnection(6400);

        connection.exec("import numpy as np");

        connection.exec("seq = np.array([1, 2, 3, 4, 5, 6])");
        connection.exec("mean = seq.mean()");
        connection.exec("std = seq.std()");

        System.out.println(connection.getValue("mean"));
        System.out.println(connection.getValue("std"));
    }
}
